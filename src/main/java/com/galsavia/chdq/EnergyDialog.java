/*
 * Builds a title-less energy dialog whose two action buttons pass taps to the listener given at
 * construction, while its close button only dismisses. Show and dismiss events go to an optional
 * state listener, and the hooks read that field when the event fires.
 */
package com.galsavia.chdq;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 体力弹窗：看视频获得体力，或用元宝兑换体力。每次显示与关闭都会通知状态监听者。
 */
public class EnergyDialog extends Dialog {

    public interface OnEnergyDialogListener {
        void onGetEnergyClick();

        void onExchangeClick();
    }

    public interface OnDialogStateListener {
        void onDialogShow();

        void onDialogDismiss();
    }

    private OnDialogStateListener mStateListener;

    public EnergyDialog(Context context, OnEnergyDialogListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_energy);
        // The listener passed in is captured by these lambdas and called on each tap; the dialog
        // itself changes no vitality or gold.
        findViewById(R.id.btn_get_energy).setOnClickListener(v -> listener.onGetEnergyClick());
        findViewById(R.id.btn_exchange).setOnClickListener(v -> listener.onExchangeClick());
        findViewById(R.id.btn_close_energy).setOnClickListener(v -> dismiss());
        // Because the field is read at event time, setOnDialogStateListener takes effect for any
        // show() that happens after it is called.
        setOnShowListener(d -> {
            if (mStateListener != null) mStateListener.onDialogShow();
        });
        setOnDismissListener(d -> {
            if (mStateListener != null) mStateListener.onDialogDismiss();
        });
    }

    public void setOnDialogStateListener(OnDialogStateListener listener) {
        mStateListener = listener;
    }
}
