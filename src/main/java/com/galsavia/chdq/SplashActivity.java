/*
 * Gates app start on privacy consent, then initializes the ad SDK, loads a splash ad and finally
 * hands off to MainActivity. onCreate reads the stored consent flag. With consent it goes straight
 * to SDK init and ad loading; without it, the consent panel waits for Agree (store consent, then
 * the same init-and-load path) or Disagree (close the task). loadSplashAd registers a listener and
 * posts a fallback timer. The listener callbacks, the timer and autoShowAdIfReady share the flags
 * mIsAdLoaded, mIsAdShowing and mHasAutoTriggered, so whichever acts first decides between showing
 * the ad and entering the game.
 */
package com.galsavia.chdq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {
    
    private static final String TAG = "SplashActivity";
    private static final int MAX_AD_WAIT_TIME = 10000; // 最大广告等待时间（毫秒）
    
    private RelativeLayout mPrivacyContainer;
    private TextView mPrivacyAgree;
    private TextView mPrivacyDisagree;
    private TextView mPrivacyDesc;
    /**
     * Bound to the main looper so the fallback timer runs on the UI thread, where it hides the
     * spinner and starts activities.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mHasInitSdk = false;
    
    // Splash ad related
    private FrameLayout mSplashAdContainer;
    private ATSplashAd mSplashAd;
    /**
     * Set by either load callback and cleared on no-fill or load timeout; the fallback timer and
     * showSplashAd use it to choose between showing the ad and continuing.
     */
    private boolean mIsAdLoaded = false;
    /**
     * True from onAdShow until onAdDismiss; while it is set, the no-fill, load-timeout and timer
     * paths do nothing, so the app is not entered underneath a visible ad.
     */
    private boolean mIsAdShowing = false;
    /**
     * Latch set by the first of autoShowAdIfReady, the fallback timer, onNoAdError or
     * onAdLoadTimeout; once set, the others skip their action, so these paths neither show the ad
     * twice nor start MainActivity twice.
     */
    private boolean mHasAutoTriggered = false;
    /**
     * Kept in a field so autoShowAdIfReady and onDestroy can cancel the pending fallback.
     */
    private Runnable mAdWaitTimer;
    private ProgressBar mProgressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initViews();
        // Must run after initViews, because it dereferences the button fields that initViews looks
        // up.
        initListeners();

        // 根据隐私协议状态决定是否初始化 SDK 与加载开屏广告
        if (TapGameApplication.isPrivacyAgreed(this)) {
            // Consent was stored on an earlier run, so the panel is skipped.
            mHasInitSdk = true;
            TapGameApplication.initSDK(this);
            loadSplashAd();
        } else {
            // Nothing else happens until one of the panel's buttons is tapped.
            showPrivacyPolicy();
        }
    }

    private void initViews() {
        mPrivacyContainer = findViewById(R.id.privacy_container);
        mPrivacyAgree = findViewById(R.id.privacy_agree);
        mPrivacyDisagree = findViewById(R.id.privacy_disagree);
        mPrivacyDesc = findViewById(R.id.tv_privacy_desc);

        mProgressBar = findViewById(R.id.progress_bar);

        // Initialize splash ad container
        mSplashAdContainer = findViewById(R.id.splash_ad_container);

        // 隐私文案：点击《用户协议》《隐私政策》跳转到 WebView 展示对应 md
        if (mPrivacyDesc != null) {
            // Links are placed by searching the layout's current text for the bracketed titles. If
            // a title is absent, that title stays plain text, and indexOf links only its first
            // occurrence.
            String fullText = mPrivacyDesc.getText().toString();
            SpannableString spannable = new SpannableString(fullText);

            String agreementKey = "《用户协议》";
            int agreementStart = fullText.indexOf(agreementKey);
            if (agreementStart >= 0) {
                ClickableSpan agreementSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openMarkdown("用户协议.md");
                    }
                };
                // The span covers exactly the title, brackets included. For example, a title of
                // six characters found at index 5 covers [5, 11). EXCLUSIVE_EXCLUSIVE keeps text
                // inserted at either edge out of the link.
                spannable.setSpan(agreementSpan, agreementStart, agreementStart + agreementKey.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            String policyKey = "《隐私政策》";
            int policyStart = fullText.indexOf(policyKey);
            if (policyStart >= 0) {
                ClickableSpan policySpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openMarkdown("隐私政策.md");
                    }
                };
                spannable.setSpan(policySpan, policyStart, policyStart + policyKey.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mPrivacyDesc.setText(spannable);
            // Without LinkMovementMethod, the TextView does not route taps to ClickableSpans, and
            // neither link would open.
            mPrivacyDesc.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initListeners() {
        mPrivacyAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存用户同意状态
                TapGameApplication.setPrivacyAgreed(SplashActivity.this, true);
                mHasInitSdk = true;
                // 隐藏隐私协议
                mPrivacyContainer.setVisibility(View.GONE);
                // 同意后再初始化 SDK 并加载开屏广告
                TapGameApplication.initSDK(SplashActivity.this);
                // This is the same sequence as the consented branch of onCreate; initSDK returns
                // early if the SDK was already initialized.
                loadSplashAd();
            }
        });
        
        // finishAffinity closes this activity and any below it in the same task, so the app exits
        // without entering the game.
        mPrivacyDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出应用
                finishAffinity();
            }
        });
    }

    private void openMarkdown(String fileName) {
        Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
        // The file name travels under the "file" extra key, which the receiving activity has to
        // read with the same key.
        intent.putExtra("file", fileName);
        startActivity(intent);
    }

    private void showPrivacyPolicy() {
        mPrivacyContainer.setVisibility(View.VISIBLE);
    }
    
    private void loadSplashAd() {
        // Show loading indicator
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Initialize splash ad
        mSplashAd = new ATSplashAd(this, TapGameApplication.getSplashAdId(), null);

        // Set ad listener
        mSplashAd.setAdListener(new ATSplashAdListener() {
            public void onAdLoaded() {
                mIsAdLoaded = true;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // Auto show ad when loaded
                autoShowAdIfReady();
            }
            
            @Override
            public void onAdLoaded(boolean isTimeout) {
                // Both load callbacks do the same work: mark the ad loaded, hide the spinner and
                // attempt an immediate show. The isTimeout argument is not consulted.
                mIsAdLoaded = true;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                autoShowAdIfReady();
            }
            
            @Override
            public void onNoAdError(AdError adError) {
                mIsAdLoaded = false;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                
                // No ad error, show app content directly without auto-triggering ads
                if (!mHasAutoTriggered && !mIsAdShowing) {
                    mHasAutoTriggered = true;
                    enterGame();
                }
            }
            
            @Override
            public void onAdShow(ATAdInfo atAdInfo) {
                mIsAdShowing = true;
            }
            
            @Override
            public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
                // Dismissal always ends the splash, whatever the latch says.
                mIsAdShowing = false;
                // Ad dismissed, enter the game
                enterGame();
            }
            
            @Override
            public void onAdLoadTimeout() {
                mIsAdLoaded = false;
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                
                // Load timeout, show app content directly without auto-triggering ads
                if (!mHasAutoTriggered && !mIsAdShowing) {
                    mHasAutoTriggered = true;
                    enterGame();
                }
            }
            
            @Override
            public void onAdClick(ATAdInfo atAdInfo) {
                // Ad clicked
            }
        });
        
        // Set splash ad custom ext info
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("splash_ad_show_custom_ext", "custom_data");
        mSplashAd.setLocalExtra(localExtra);
        
        // Load ad
        mSplashAd.loadAd();

        // Fall back after max wait time: show the ad if loaded, otherwise continue to the app
        mAdWaitTimer = new Runnable() {
            @Override
            public void run() {
                // The timer has three outcomes. If the ad is not loaded, nothing is showing and
                // nothing has acted, it enters the game. If the ad is loaded but not shown, it
                // shows it. Otherwise it does nothing. For example, with no callback by 10 s, the
                // first branch sets the latch, so a later onAdLoaded finds the latch set and shows
                // nothing.
                if (!mIsAdLoaded && !mIsAdShowing && !mHasAutoTriggered) {
                    // No ad loaded within max wait time, show app content directly without auto-triggering ads
                    mHasAutoTriggered = true;
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    enterGame();
                } else if (mIsAdLoaded && !mIsAdShowing && !mHasAutoTriggered) {
                    // Ad is loaded but not shown yet, auto-show it
                    mHasAutoTriggered = true;
                    showSplashAd();
                }
            }
        };
        // The delay is TapGameApplication.AD_WAIT_TIMEOUT, which is 10000 ms.
        mHandler.postDelayed(mAdWaitTimer, TapGameApplication.AD_WAIT_TIMEOUT);
    }
    
    private void autoShowAdIfReady() {
        if (mIsAdLoaded && !mIsAdShowing && !mHasAutoTriggered) {
            mHasAutoTriggered = true;
            // The ad is being shown now, so the pending fallback is cancelled and can no longer
            // enter the game mid-ad.
            mHandler.removeCallbacks(mAdWaitTimer);
            showSplashAd();
        }
    }
    
    private void showSplashAd() {
        // The container is made visible before show so the ad has a visible host. If the ad is
        // loaded but already showing, neither branch runs and nothing happens.
        if (mSplashAd != null && mIsAdLoaded && !mIsAdShowing) {
            mSplashAdContainer.setVisibility(View.VISIBLE);
            mSplashAd.show(this, mSplashAdContainer);
        } else if (!mIsAdLoaded || mSplashAd == null) {
            // No ad available, show app content directly
            enterGame();
        }
    }
    
    private void enterGame() {
        // 自动进入 MainActivity
        startMainActivity();
    }
    
    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
    
    @Override
    protected void onDestroy() {
        if (mSplashAd != null) {
            mSplashAd.onDestory();
        }
        // Removing the timer stops a pending fallback from starting MainActivity after this
        // activity is destroyed.
        if (mHandler != null && mAdWaitTimer != null) {
            mHandler.removeCallbacks(mAdWaitTimer);
        }
        super.onDestroy();
    }
}
