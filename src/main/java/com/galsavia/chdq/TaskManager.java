/*
 * Tracks three daily tasks in SharedPreferences: level passes (task 1) and two video-watch tasks.
 * Every public accessor first calls ensureInitialized, which draws new random targets and clears
 * all progress whenever the stored day or data version differs from the current one. Video watches
 * count toward task 2 until it is complete, then toward task 3; getActiveVideoTaskIndex exposes
 * which task is active. The record methods return gold only on the call that completes a task, and
 * 0 otherwise.
 */
package com.galsavia.chdq;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class TaskManager {

    private static final String PREF_NAME = "daily_tasks_prefs";
    private static final String KEY_DATE = "date_yyyyMMdd";
    private static final String KEY_APP_VERSION = "app_version_code";

    private static final String KEY_T1_TOTAL = "task1_total";
    private static final String KEY_T1_DONE = "task1_done";
    private static final String KEY_T2_TOTAL = "task2_total";
    private static final String KEY_T2_DONE = "task2_done";
    private static final String KEY_T3_TOTAL = "task3_total";
    private static final String KEY_T3_DONE = "task3_done";
    private static final String KEY_T2_DONE_TIME = "task2_done_time";
    private static final String KEY_T3_DONE_TIME = "task3_done_time";

    public static final int REWARD_TASK1_GOLD = 400;   // 通过一关奖励
    public static final int REWARD_TASK2_GOLD = 600;   // 观看视频奖励（任务2）
    public static final int REWARD_TASK3_GOLD = 1000;  // 观看视频奖励（任务3）

    private TaskManager() {}

    public static void ensureInitialized(Context context) {
        SharedPreferences sp = sp(context);
        String today = currentDay();
        String savedDay = sp.getString(KEY_DATE, null);
        // Changing this number forces a reset on each device at its next access, whatever the
        // date.
        int appVer = 2;
        int savedVer = sp.getInt(KEY_APP_VERSION, -1);
        // On first run savedDay is null and savedVer is -1, so both tests force a reset.
        boolean needReset = savedVer != appVer || !today.equals(savedDay);
        if (needReset) {
            // 每日重置：生成每日目标（任务1: 10-20, 任务2: 9-12, 任务3: 11-14），并清零进度
            Random rnd = new Random();
            // nextInt(n) yields 0..n-1, so targets are 10..20, 9..12 and 11..14 respectively.
            int t1Total = 10 + rnd.nextInt(11);
            int t2Total = 9 + rnd.nextInt(4);
            int t3Total = 11 + rnd.nextInt(4);
            // A single editor writes the date, version, targets, zeroed progress and cleared
            // completion times together.
            sp.edit()
                    .putString(KEY_DATE, today)
                    .putInt(KEY_APP_VERSION, appVer)
                    .putInt(KEY_T1_TOTAL, t1Total)
                    .putInt(KEY_T1_DONE, 0)
                    .putInt(KEY_T2_TOTAL, t2Total)
                    .putInt(KEY_T2_DONE, 0)
                    .putInt(KEY_T3_TOTAL, t3Total)
                    .putInt(KEY_T3_DONE, 0)
                    .remove(KEY_T2_DONE_TIME)
                    .remove(KEY_T3_DONE_TIME)
                    .apply();
        }
    }

    private static String currentDay() {
        // Uses the device's local clock, so the reset happens at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // 基础读写
    public static int getTask1Done(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T1_DONE, 0);
    }

    public static int getTask1Total(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T1_TOTAL, 0);
    }

    public static int getTask2Done(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T2_DONE, 0);
    }

    public static int getTask2Total(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T2_TOTAL, 0);
    }

    public static int getTask3Done(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T3_DONE, 0);
    }

    public static int getTask3Total(Context context) {
        ensureInitialized(context);
        return sp(context).getInt(KEY_T3_TOTAL, 0);
    }

    public static boolean isTask1Completed(Context context) {
        // With >=, reaching the target marks a task complete, and any overshoot still counts as
        // complete.
        return getTask1Done(context) >= getTask1Total(context);
    }

    public static boolean isTask2Completed(Context context) {
        return getTask2Done(context) >= getTask2Total(context);
    }

    public static boolean isTask3Completed(Context context) {
        return getTask3Done(context) >= getTask3Total(context);
    }

    public static boolean areAllTasksCompleted(Context context) {
        return isTask1Completed(context) && isTask2Completed(context) && isTask3Completed(context);
    }

    // 任务操作：增加进度并返回需要派发的金币（0 表示无需派发或已达上限）
    public static int recordPassSuccessAndGetReward(Context context) {
        ensureInitialized(context);
        SharedPreferences sp = sp(context);
        int done = sp.getInt(KEY_T1_DONE, 0);
        int total = sp.getInt(KEY_T1_TOTAL, 0);
        // Example with a total of 12: at done 11 the count becomes 12 and the method returns 400.
        // Later calls fail done < total and return 0, so the reward is paid once per day.
        if (done < total) {
            done += 1;
            sp.edit().putInt(KEY_T1_DONE, done).apply();
            if (done >= total) {
                return REWARD_TASK1_GOLD;
            }
        }
        return 0;
    }

    public static int recordVideoWatchAndGetReward(Context context) {
        ensureInitialized(context);
        SharedPreferences sp = sp(context);
        // Example with a task-2 total of 9: at done 8 the count becomes 9, the time is stamped and
        // 600 is returned. The next watch falls to the task-3 branch.
        if (!isTask2Completed(context)) {
            int done = sp.getInt(KEY_T2_DONE, 0) + 1;
            sp.edit().putInt(KEY_T2_DONE, done).apply();
            if (done >= sp.getInt(KEY_T2_TOTAL, 0)) {
                sp.edit().putString(KEY_T2_DONE_TIME, currentTimeString()).apply();
                return REWARD_TASK2_GOLD;
            }
            return 0;
        } else {
            // Once both video tasks are complete, further watches change nothing and pay nothing.
            if (isTask3Completed(context)) {
                return 0;
            }
            int done = sp.getInt(KEY_T3_DONE, 0) + 1;
            sp.edit().putInt(KEY_T3_DONE, done).apply();
            if (done >= sp.getInt(KEY_T3_TOTAL, 0)) {
                sp.edit().putString(KEY_T3_DONE_TIME, currentTimeString()).apply();
                return REWARD_TASK3_GOLD;
            }
            return 0;
        }
    }

    // 当前激活的视频任务索引：未完成任务2=>2；完成任务2未完成任务3=>3
    public static int getActiveVideoTaskIndex(Context context) {
        // This goes through isTask2Completed, so it also triggers the daily reset check.
        return isTask2Completed(context) ? 3 : 2;
    }

    // 完成时间（仅在各自任务完成时写入）
    public static String getTask2CompletionTime(Context context) {
        ensureInitialized(context);
        // Returns null until the task completes today, because a reset removes the stamp.
        return sp(context).getString(KEY_T2_DONE_TIME, null);
    }

    public static String getTask3CompletionTime(Context context) {
        ensureInitialized(context);
        return sp(context).getString(KEY_T3_DONE_TIME, null);
    }

    private static String currentTimeString() {
        // This stamp is in local time and is distinct from the yyyyMMdd day key used for resets.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
