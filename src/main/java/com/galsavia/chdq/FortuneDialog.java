/*
 * Builds a title-less dialog listing the three daily tasks. The constructor reads each task's
 * progress, target, reward and completion flag from TaskManager once, so the rows show the counts
 * at construction time. setTask formats one row, and the close button dismisses. Show and dismiss
 * events are relayed to an optional state listener that is read when each event fires.
 */
package com.galsavia.chdq;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * 元宝弹窗：展示今日任务的进度与奖励。每次显示与关闭都会通知状态监听者。
 */
public class FortuneDialog extends Dialog {

    public interface OnDialogStateListener {
        void onDialogShow();

        void onDialogDismiss();
    }

    private OnDialogStateListener mStateListener;

    public FortuneDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fortune);
        // Progress is read here rather than on show. FortuneManager builds a new dialog for every
        // opening, so the counts are read again each time.
        setTask(R.id.tv_task1, "任务1：闯关", TaskManager.getTask1Done(context),
                TaskManager.getTask1Total(context), TaskManager.REWARD_TASK1_GOLD, TaskManager.isTask1Completed(context));
        setTask(R.id.tv_task2, "任务2：观看视频", TaskManager.getTask2Done(context),
                TaskManager.getTask2Total(context), TaskManager.REWARD_TASK2_GOLD, TaskManager.isTask2Completed(context));
        setTask(R.id.tv_task3, "任务3：继续观看视频", TaskManager.getTask3Done(context),
                TaskManager.getTask3Total(context), TaskManager.REWARD_TASK3_GOLD, TaskManager.isTask3Completed(context));
        findViewById(R.id.btn_close_fortune).setOnClickListener(v -> dismiss());
        setOnShowListener(d -> {
            if (mStateListener != null) mStateListener.onDialogShow();
        });
        setOnDismissListener(d -> {
            if (mStateListener != null) mStateListener.onDialogDismiss();
        });
    }

    /**
     * Formats a row as name, done/total, then the gold reward. The completed mark is appended only
     * when completed is true; e.g. name "任务2：观看视频", done 3, total 12 and gold 600 give "任务2：观看视频
     * 3/12  奖励600元宝".
     */
    private void setTask(int viewId, String name, int done, int total, int gold, boolean completed) {
        TextView tv = findViewById(viewId);
        tv.setText(name + " " + done + "/" + total + "  奖励" + gold + "元宝" + (completed ? "  ✓已完成" : ""));
    }

    public void setOnDialogStateListener(OnDialogStateListener listener) {
        mStateListener = listener;
    }
}
