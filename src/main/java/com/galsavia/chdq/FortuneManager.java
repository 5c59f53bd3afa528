/*
 * Opens the daily-task dialog, creating a new one per call and attaching the state listener before
 * show() so the show event reaches it.
 */
package com.galsavia.chdq;

import android.app.Activity;

/**
 * 元宝石入口：打开今日任务弹窗。
 */
public final class FortuneManager {

    private FortuneManager() {}

    public static void showFortuneDialog(Activity activity, FortuneDialog.OnDialogStateListener listener) {
        FortuneDialog dialog = new FortuneDialog(activity);
        dialog.setOnDialogStateListener(listener);
        dialog.show();
    }
}
