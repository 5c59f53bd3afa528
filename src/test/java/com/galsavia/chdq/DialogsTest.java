/*
 * Exercises the energy and fortune dialogs opened from MainActivity's stone images, and the ad
 * banner's move above an open dialog. open() clicks a stone, drains the main looper and returns
 * the newest dialog that Robolectric recorded. A fresh start holds 10 vitality and 0 gold, as the
 * first assertions show.
 */
package com.galsavia.chdq;

import static com.galsavia.chdq.Screen.context;
import static com.galsavia.chdq.Screen.number;
import static com.galsavia.chdq.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Draining the main looper runs any work the click posted, so the dialog is shown before
     * ShadowDialog is asked for the latest one.
     */
    private static Dialog open(MainActivity a, int stone) {
        a.findViewById(stone).performClick();
        Screen.idle();
        return Screen.latestDialog();
    }

    @Test
    public void energyVideoGivesOneVitalityAndExchangeTurnsWholeHundredsOfGold() {
        MainActivity a = Screen.start();
        Dialog energy = open(a, R.id.iv_energy_stone);
        // With 0 gold an exchange changes nothing: vitality stays at 10 and gold at 0.
        energy.findViewById(R.id.btn_exchange).performClick();
        assertEquals(10, number(a, R.id.tv_vitality));
        assertEquals(0, number(a, R.id.tv_gold));

        // Watching the video adds one vitality, from 10 to 11, once the looper has run.
        energy.findViewById(R.id.btn_get_energy).performClick();
        Screen.idle();
        assertEquals(11, number(a, R.id.tv_vitality));
        energy.dismiss();

        // The pass brings gold to 100. Tapping continue closes the success dialog before the stone
        // is tapped again. Exchange then turns those 100 gold into one vitality, leaving 12
        // vitality and 0 gold.
        Screen.pass(a);
        Screen.latestDialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(100, number(a, R.id.tv_gold));
        open(a, R.id.iv_energy_stone).findViewById(R.id.btn_exchange).performClick();
        assertEquals(12, number(a, R.id.tv_vitality));
        assertEquals(0, number(a, R.id.tv_gold));
    }

    @Test
    public void fortuneShowsTodaysTasksWithTheirProgress() {
        MainActivity a = Screen.start();
        Dialog fortune = open(a, R.id.iv_gold_stone);
        int total1 = TaskManager.getTask1Total(context());
        // On a fresh start every task shows 0 done, with rewards of 400, 600 and 1000.
        assertEquals("任务1：闯关 0/" + total1 + "  奖励400元宝", text(fortune, R.id.tv_task1));
        assertEquals("任务2：观看视频 0/" + TaskManager.getTask2Total(context()) + "  奖励600元宝",
                text(fortune, R.id.tv_task2));
        assertEquals("任务3：继续观看视频 0/" + TaskManager.getTask3Total(context()) + "  奖励1000元宝",
                text(fortune, R.id.tv_task3));
        fortune.findViewById(R.id.btn_close_fortune).performClick();

        // Forces task 2 to its target so the reopened dialog shows the completed mark. The pass in
        // between raises task 1 from 0 to 1.
        Screen.setTaskDone("task2_done", TaskManager.getTask2Total(context()));
        Screen.pass(a);
        Screen.latestDialog().findViewById(R.id.btn_continue).performClick();
        // This creates a new FortuneDialog, which reads the progress again.
        fortune = open(a, R.id.iv_gold_stone);
        assertEquals("任务1：闯关 1/" + total1 + "  奖励400元宝", text(fortune, R.id.tv_task1));
        assertTrue(text(fortune, R.id.tv_task2).endsWith("✓已完成"));
    }

    @Test
    public void theBannerFloatsAboveAnOpenDialogOnlyWithOverlayPermission() {
        MainActivity a = Screen.start();
        ViewGroup container = a.findViewById(R.id.banner_container);
        View banner = container.getChildAt(0);
        assertEquals("广告", ((android.widget.TextView) banner).getText().toString());
        // Resuming the activity must consume the pending refresh request, so the flag reads false
        // afterwards.
        TapGameApplication.requestBannerRefreshOnReturn();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertFalse(TapGameApplication.consumeBannerRefreshOnReturn());

        // Without overlay permission, opening and closing a dialog leaves the banner in its
        // container.
        open(a, R.id.iv_energy_stone).dismiss();
        Screen.idle();
        assertSame(container, banner.getParent());

        // With permission granted, opening each dialog moves the banner out of the container while
        // it stays attached to a window, and dismissing puts it back in the container.
        ShadowSettings.setCanDrawOverlays(true);
        for (int stone : new int[]{R.id.iv_energy_stone, R.id.iv_gold_stone}) {
            Dialog dialog = open(a, stone);
            assertNotSame(container, banner.getParent());
            assertTrue(banner.isAttachedToWindow());
            dialog.dismiss();
            Screen.idle();
            assertSame(container, banner.getParent());
        }
    }
}
