/*
 * Stand-in for the ad SDK (com.anythink), which no registry serves. It holds only what the app
 * calls and fills every request like a network that always has an ad: no network, no real ads.
 */
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;

import java.util.Map;

public class ATSplashAd {
    private ATSplashAdListener mListener;
    private boolean mLoaded;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        mListener = listener;
    }

    public void setAdListener(ATSplashAdListener listener) {
        mListener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {}

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = true;
            if (mListener != null) mListener.onAdLoaded(false);
        });
    }

    /** Plays the loaded ad in the container and closes it at once. */
    public void show(Activity activity, ViewGroup container) {
        if (!mLoaded) return;
        mLoaded = false;
        ATAdInfo info = new ATAdInfo();
        if (mListener != null) mListener.onAdShow(info);
        if (mListener != null) mListener.onAdDismiss(info, new ATSplashAdExtraInfo());
    }

    public void onDestory() {
        mListener = null;
    }
}
