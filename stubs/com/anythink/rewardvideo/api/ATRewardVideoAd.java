/*
 * Stand-in for the ad SDK (com.anythink), which no registry serves. It holds only what the app
 * calls and fills every request like a network that always has an ad: no network, no real ads.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;

public class ATRewardVideoAd {
    private ATRewardVideoListener mListener;
    private boolean mLoaded;

    public ATRewardVideoAd(Context context, String placementId) {}

    public void setAdListener(ATRewardVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = true;
            if (mListener != null) mListener.onRewardedVideoAdLoaded();
        });
    }

    /** Plays the loaded video to its end, rewards the viewer and closes it. */
    public void show(Activity activity) {
        if (!mLoaded) return;
        mLoaded = false;
        ATAdInfo info = new ATAdInfo();
        if (mListener != null) mListener.onRewardedVideoAdPlayStart(info);
        if (mListener != null) mListener.onRewardedVideoAdPlayEnd(info);
        if (mListener != null) mListener.onReward(info);
        if (mListener != null) mListener.onRewardedVideoAdClosed(info);
    }
}
