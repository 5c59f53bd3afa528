/*
 * Checks TaskManager's daily state in the daily_tasks_prefs file. A stored date other than today
 * clears progress and completion times, and the targets are drawn within 10–20, 9–12 and 11–14.
 * Passes count toward task 1 and pay only on the pass that reaches the target. Videos count toward
 * task 2, then task 3, then nothing.
 */
package com.galsavia.chdq;

import static com.galsavia.chdq.Screen.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void anotherDayRerollsTargetsAndClearsProgress() {
        // Initialising first stores today's state, which the edit below overwrites with an old
        // date, progress of 5 and a task 2 completion time.
        TaskManager.ensureInitialized(context());
        context().getSharedPreferences("daily_tasks_prefs", Context.MODE_PRIVATE).edit()
                .putString("date_yyyyMMdd", "20000101").putInt("task1_done", 5).putInt("task2_done", 5)
                .putString("task2_done_time", "2000-01-01 08:00:00").commit();

        // Reading after the stale date reset progress from 5 to 0 and cleared the task 2
        // completion time.
        assertEquals(0, TaskManager.getTask1Done(context()));
        assertEquals(0, TaskManager.getTask2Done(context()));
        assertNull(TaskManager.getTask2CompletionTime(context()));
        int t1 = TaskManager.getTask1Total(context());
        int t2 = TaskManager.getTask2Total(context());
        int t3 = TaskManager.getTask3Total(context());
        assertTrue(t1 >= 10 && t1 <= 20);
        assertTrue(t2 >= 9 && t2 <= 12);
        assertTrue(t3 >= 11 && t3 <= 14);
    }

    @Test
    public void passesPayOnlyOnReachingTheTargetAndStopCountingThere() {
        int total = TaskManager.getTask1Total(context());
        // Starting two short of the target, the first pass pays 0 and the pass that reaches the
        // target pays REWARD_TASK1_GOLD. A further pass pays 0 and leaves done at total.
        Screen.setTaskDone("task1_done", total - 2);
        assertEquals(0, TaskManager.recordPassSuccessAndGetReward(context()));
        assertEquals(TaskManager.REWARD_TASK1_GOLD, TaskManager.recordPassSuccessAndGetReward(context()));
        assertEquals(0, TaskManager.recordPassSuccessAndGetReward(context()));
        assertEquals(total, TaskManager.getTask1Done(context()));
    }

    @Test
    public void videosCountForTask2ThenTask3ThenNothing() {
        // One short of task 2's target, the active video task is 2. The completing video pays
        // REWARD_TASK2_GOLD, records a completion time and makes task 3 active.
        Screen.setTaskDone("task2_done", TaskManager.getTask2Total(context()) - 1);
        assertEquals(2, TaskManager.getActiveVideoTaskIndex(context()));
        assertEquals(TaskManager.REWARD_TASK2_GOLD, TaskManager.recordVideoWatchAndGetReward(context()));
        assertNotNull(TaskManager.getTask2CompletionTime(context()));
        assertEquals(3, TaskManager.getActiveVideoTaskIndex(context()));

        Screen.setTaskDone("task3_done", TaskManager.getTask3Total(context()) - 1);
        assertEquals(TaskManager.REWARD_TASK3_GOLD, TaskManager.recordVideoWatchAndGetReward(context()));
        assertNotNull(TaskManager.getTask3CompletionTime(context()));
        // With both video tasks complete, another video pays 0 and task 3 stays at its target.
        assertEquals(0, TaskManager.recordVideoWatchAndGetReward(context()));
        assertEquals(TaskManager.getTask3Total(context()), TaskManager.getTask3Done(context()));
    }
}
