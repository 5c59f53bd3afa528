/*
 * Stand-in for the ad SDK (com.anythink), which no registry serves. It holds only what the app
 * calls and fills every request like a network that always has an ad: no network, no real ads.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a grey strip that reads 广告 once loaded. */
public class ATBannerView extends TextView {
    private ATBannerExListener mListener;

    public ATBannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setPlacementId(String placementId) {}

    public void setBannerAdListener(ATBannerExListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            setText("广告");
            if (mListener != null) mListener.onBannerLoaded();
        });
    }

    public void destroy() {
        mListener = null;
    }
}
