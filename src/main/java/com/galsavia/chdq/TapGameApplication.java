/*
 * Process-wide state and settings for the app. Privacy consent is persisted in its own
 * SharedPreferences file. A static flag lets the ad SDK initialize only once per process. Static
 * accessors supply the SDK credentials and placement IDs. A volatile flag records a one-shot
 * banner refresh request that is set, then read and cleared. getResources is overridden so text
 * ignores the system font-size setting.
 */
package com.galsavia.chdq;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.anythink.core.api.ATSDK;

public class TapGameApplication extends MultiDexApplication {
    /**
     * This file is separate from TaskManager's daily_tasks_prefs, so daily task resets never touch
     * consent.
     */
    private static final String PREF_NAME = "tap_game_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    // 广告相关常量
    public static final long AD_WAIT_TIMEOUT = 10000; // 广告等待超时时间（毫秒）
    public static final long INTERSTITIAL_AD_INTERVAL = 20000; // 插屏广告展示间隔（毫秒）

    /**
     * Process-scoped: after the first initSDK call, every later call from any activity returns at
     * the top.
     */
    private static boolean sIsSDKInitialized = false;
    /**
     * Volatile so a request made on one thread is seen by a reader on another.
     */
    private static volatile boolean sRefreshBannerOnReturn = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * 请求下一次返回 MainActivity 时强制刷新 banner
     */
    public static void requestBannerRefreshOnReturn() {
        sRefreshBannerOnReturn = true;
    }

    /**
     * 读取并清除“返回时刷新 banner”的标记
     * @return true 表示需要刷新
     */
    public static boolean consumeBannerRefreshOnReturn() {
        // Read-then-clear returns true once after a request, then false until the next request.
        boolean v = sRefreshBannerOnReturn;
        sRefreshBannerOnReturn = false;
        return v;
    }

    /**
     * 强制全局不缩放字体：覆盖获取 Resources 时返回强制 fontScale=1.0 的 Resources。
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration conf = res.getConfiguration();
            // For example, with a system font scale of 1.3, the configuration is copied with
            // fontScale 1.0 and resources from a new configuration context are returned. A fresh
            // context is built on each call while the scale differs from 1.0.
            if (conf != null && conf.fontScale != 1.0f) {
                Configuration newConfig = new Configuration(conf);
                newConfig.fontScale = 1.0f;
                // 基于新配置创建一个 Resources 用于本次返回
                Context ctx = createConfigurationContext(newConfig);
                return ctx.getResources();
            }
        }
        return res;
    }

    /**
     * 兜底：系统变更时也强制不缩放字体。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null && newConfig.fontScale != 1.0f) {
            // 触发一次 getResources() 的覆盖逻辑
            getResources();
        }
    }


    public static void initSDK(Context context) {
        // 防止重复初始化
        if (sIsSDKInitialized) {
            return;
        }
        // The flag is set before the ATSDK calls.
        sIsSDKInitialized = true;
        // 开启 SDK 调试日志
        ATSDK.setNetworkLogDebug(true);
        // 集成验证
        ATSDK.integrationChecking(context.getApplicationContext());

        ATSDK.setPersonalizedAdStatus(1);
        ATSDK.init(context, getAppId(context),getAppKey(context));
    }

    // 解析当前激活的视频任务索引（2: 任务2未完成；3: 任务2已完成，进行任务3）
    public static String getRewardVideoAdIdForActiveTask(Context context) {
        // Picks the task-3 placement when TaskManager reports index 3 (task 2 complete), otherwise
        // the task-2 placement.
        return TaskManager.getActiveVideoTaskIndex(context) == 3 ? getRewardVideoAdIdForTask3() : getRewardVideoAdIdForTask2();
    }
    
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_PRIVACY_AGREED, agreed);
        editor.apply();
    }
    
    public static boolean isPrivacyAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default false means a fresh install shows the consent panel.
        return sp.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static String getAppId(Context context){
        return "YOUR_APP_ID";
    }

    public static String getAppKey(Context context){
        return "YOUR_APP_KEY";
    }

    // 广告位 ID 统一从这里引用，避免散落硬编码
    public static String getBannerAdId() {
        return "YOUR_BANNER_PLACEMENT_ID";
    }

    public static String getEnergyRewardVideoAdId() {
        return "YOUR_ENERGY_REWARD_VIDEO_PLACEMENT_ID";
    }

    public static String getInterstitialAdId() {
        return "YOUR_INTERSTITIAL_PLACEMENT_ID";
    }

    public static String getRewardVideoAdIdForTask2() {
        return "YOUR_TASK2_REWARD_VIDEO_PLACEMENT_ID";
    }

    public static String getRewardVideoAdIdForTask3() {
        return "YOUR_TASK3_REWARD_VIDEO_PLACEMENT_ID";
    }

    public static String getSplashAdId() {
        return "YOUR_SPLASH_PLACEMENT_ID";
    }

}
