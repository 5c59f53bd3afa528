/*
 * Stand-in for the ad SDK (com.anythink), which no registry serves. It holds only what the app
 * calls and fills every request like a network that always has an ad: no network, no real ads.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;

public class ATInterstitial {
    private ATInterstitialListener mListener;
    private boolean mLoaded;

    public ATInterstitial(Context context, String placementId) {}

    public void setAdListener(ATInterstitialListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = true;
            if (mListener != null) mListener.onInterstitialAdLoaded();
        });
    }

    /** Plays the loaded ad to its end and closes it. */
    public void show(Activity activity) {
        if (!mLoaded) return;
        mLoaded = false;
        ATAdInfo info = new ATAdInfo();
        if (mListener != null) mListener.onInterstitialAdShow(info);
        if (mListener != null) mListener.onInterstitialAdVideoStart(info);
        if (mListener != null) mListener.onInterstitialAdVideoEnd(info);
        if (mListener != null) mListener.onInterstitialAdClose(info);
    }
}
