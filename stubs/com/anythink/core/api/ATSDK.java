/*
 * Stand-in for the ad SDK (com.anythink), which no registry serves. It holds only what the app
 * calls and fills every request like a network that always has an ad: no network, no real ads.
 */
package com.anythink.core.api;

import android.content.Context;

public final class ATSDK {
    private ATSDK() {}

    public static void setNetworkLogDebug(boolean debug) {}

    public static void integrationChecking(Context context) {}

    public static void setPersonalizedAdStatus(int status) {}

    public static void init(Context context, String appId, String appKey) {}
}
