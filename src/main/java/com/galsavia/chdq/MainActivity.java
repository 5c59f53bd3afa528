/*
 * Runs the main screen of a four-character idiom puzzle. The player taps shuffled character
 * buttons into four boxes, and once all four are filled the IdiomGame instance judges the answer
 * and adjusts vitality and gold. Around that loop the activity drives three kinds of ads: a banner
 * in the layout container, which moves into an overlay window while the energy dialog is open; an
 * interstitial after a correct answer when at least 50 seconds have passed; and rewarded videos
 * that either mark the next win as double or grant vitality. Boolean flags and Runnable fields,
 * with 8-second timeouts posted on a main-thread Handler, coordinate the asynchronous ad
 * callbacks, and resetGame clears most of them at each new round. SharedPreferences files hold
 * install markers, the double-reward cooldown start, a per-day counter and the profile invite
 * code.
 */
package com.galsavia.chdq;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anythink.banner.api.ATBannerExListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements both dialog-state listener interfaces, so onDialogShow and onDialogDismiss move the
 * banner into and out of an overlay window. showEnergyDialog registers this activity with the
 * energy dialog, and the gold stone passes it to FortuneManager.
 */
public class MainActivity extends BaseActivity implements FortuneDialog.OnDialogStateListener, EnergyDialog.OnDialogStateListener {
    private static final String TAG = "MainActivity";
    /**
     * The four answer slots. A slot counts as empty exactly when its text length is 0;
     * onCharButtonClick and onIdiomBoxClick rely on that view text instead of asking IdiomGame.
     */
    private TextView[] mIdiomBoxes;  // 成语框
    /**
     * Button i always shows IdiomGame's shuffled character at index i. Alpha 0.5 marks a button
     * whose character is already placed in a box, and alpha 1.0 marks a free one.
     */
    private Button[] mCharButtons;   // 字块按钮
    private TextView mVitalityTextView;  // 体力值显示
    private View mResetButton;     // 重置按钮
    private View mSettingsButton;  // 设置按钮
    private View mHintButton;      // 提示按钮
    private TextView mGoldTextView;  // 元宝显示
    /**
     * The single source for the answer, the selection state, vitality, gold and the double flag.
     * The display update methods read from it, so they must run after any change to it.
     */
    private IdiomGame mIdiomGame;    // 游戏逻辑实例
    /**
     * Created in setupGame and null before then. The wrong-answer reset, both ad timeouts, the ad
     * wait timer and the banner refresh loop are all posted here, and onDestroy clears its whole
     * queue.
     */
    private Handler mHandler;        // 主线程Handler
    private TextView mResultTextView; // 结果显示TextView
    private ImageView mHintImageView; // 提示图片
    private Dialog mHintDialog;      // 提示弹窗
    private ATBannerView mBannerView;  // 横幅广告视图
    private ATInterstitial mInterstitialAd;  // 插屏广告
    private FrameLayout mBannerContainer;  // 广告容器
    /**
     * Together these two flags track the interstitial: loading, loaded, or neither.
     * loadInterstitialAd sets loading and clears loaded, the load callbacks clear loading, and
     * showInterstitialAd clears loaded after showing, so it can't show the same ad again before a
     * new load completes.
     */
    private boolean mIsInterstitialLoading = false;  // 插屏是否正在加载
    private boolean mIsInterstitialLoaded = false;   // 插屏是否已经加载完成
    /**
     * Timeout Runnable posted by shouldShowAd. resetGame removes it and nulls it, so a wait
     * started in one round never fires in the next.
     */
    private Runnable mAdWaitTimer;    // 等待广告的计时器
    /**
     * Set by the wait timer just before it shows the interstitial. onInterstitialAdClose then
     * opens the success dialog and clears the flag.
     */
    private boolean mShowResultPending = false;  // 是否等待显示结果
    /**
     * Guards the 100-gold interstitial reward, so the video-end and close callbacks together pay
     * it at most once per showing. It is set to false right before each interstitial show; the
     * energy flow sets it to true.
     */
    private boolean mAdRewardGiven = false;  // 是否已经发放广告奖励
    private ImageView mGoldStoneImageView;

    private EnergyDialog mEnergyDialog;  // 体力对话框引用
    private static final int CONTINUE_VITALITY_COST = 1;  // 继续闯关扣除的体力值
    private ImageView mEnergyStoneImageView;  // 体力石按钮引用
    /**
     * Milliseconds a wrong answer stays on the board before resetGame runs.
     */
    private static final int RESULT_DISPLAY_TIME = 2000; // 结果显示2秒
    
    /**
     * State of the floating banner window. The flag stops a second overlay window from being
     * added, and the WindowManager and wrapper view are kept so removeFloatingBannerWindow removes
     * the same window it added.
     */
    private boolean mIsFloatingBannerShowing = false;
    private View mFloatingBannerView;
    private WindowManager mWindowManager;
    private FrameLayout mTopOverlayContainer; // 顶部覆盖容器（图片渐隐）
    /**
     * Self-rescheduling refresh task. startBannerAutoRefresh replaces it, and each run posts
     * itself again after BANNER_REFRESH_INTERVAL_MS.
     */
    private Runnable mBannerAutoRefreshTask; // 每30秒刷新横幅的任务
    private static final long BANNER_REFRESH_INTERVAL_MS = 30000L; // 30秒

    /**
     * Set by onInterstitialAdShow. Zero means no interstitial has been shown during this
     * activity's life, which checkAnswer treats as an unlimited gap so the first win can always
     * start the ad flow.
     */
    private long mLastInterstitialShowTime = 0;  // 记录上次显示插屏广告的时间
    /**
     * Created once and then reused. showLevelCompleteDialog re-attaches all three button listeners
     * every time it shows the dialog.
     */
    private Dialog mLevelCompleteDialog;  // 成功弹窗引用

    // 翻倍每日状态
    private static final String DOUBLE_PREF = "double_prefs";
    /**
     * The stored day is a yyyyMMdd string. Whenever it differs from today, ensureDoubleDailyState
     * writes today and resets the count to 0.
     */
    private static final String KEY_DOUBLE_DAY = "double_day";
    private static final String KEY_DOUBLE_TODAY_COUNT = "double_today_count";
    // 首次安装后首次点击翻倍规则
    private static final String KEY_FIRST_REWARDED_AFTER_INSTALL = "first_rewarded_after_install";
    /**
     * Epoch-millis start of the double-reward cooldown. 0 means no rewarded ad has been shown
     * since the last install or update reset, and the double button then skips the cooldown
     * entirely.
     */
    private static final String KEY_LAST_REWARDED_SHOW = "last_rewarded_show";
    /**
     * In-memory copy of the stored cooldown start. The double button rereads the stored value
     * instead of this field when it checks the cooldown.
     */
    private long mLastRewardedShowTime = 0L;
    /**
     * The firstInstallTime recorded in PREF_GLOBAL. A mismatch with the package's current value
     * triggers the one-time hard reset.
     */
    private static final String KEY_KNOWN_INSTALL_TIME = "known_install_time";
    private static final String PREF_GLOBAL = "global_prefs";
    /**
     * Makes each double-button press start at most one new round. The cooldown branch, the
     * 8-second timeout, an incomplete close and onReward can each try to reset the board; only the
     * first of them does.
     */
    private boolean mHasStartedNewRoundAfterDouble = false;
    private Dialog mProfileDialog;
    // 体力奖励广告状态
    private boolean mEnergyAdPending = false;
    /**
     * With mEnergyAdPending above, tells the interstitial callbacks to pay one vitality instead of
     * 100 gold. The Rewarded flag keeps video-end and close from both paying that single point.
     */
    private boolean mEnergyAdRewarded = false;
    // 翻倍激励广告状态
    private boolean mDoubleAdPending = false;
    /**
     * mDoubleAdPending is set only when the double-reward video is actually shown.
     * mDoubleAdRewarded turns true in onReward, so pending without rewarded on close means the
     * video was left early.
     */
    private boolean mDoubleAdRewarded = false;

    // 过关流程：距上次插屏超过50秒时展示插屏，8秒内未展示则直接显示成功弹窗
    private boolean mIsInSuccessAdWindow = false; // 是否处于过关广告展示窗口
    // 成功弹窗流程标志
    private boolean mHasShownInterstitialForSuccess = false;
    /**
     * mIsInSuccessAdWindow is open from startSuccessAdFlow until the ad closes, the timeout fires
     * or resetGame runs. mHasShownInterstitialForSuccess stops the timeout from also opening the
     * dialog once an ad was shown, and this flag makes onInterstitialAdClose open the success
     * dialog.
     */
    private boolean mPendingShowSuccessAfterAd = false;
    /**
     * Kept so a repeated flow or resetGame can cancel the earlier 8-second timeout before it
     * fires.
     */
    private Runnable mSuccessAdTimeoutTask;
    private Dialog mLoadingDialog;
    // 翻倍激励等待窗口状态（8秒内需完成展示）
    private boolean mIsInDoubleWaitWindow = false;
    /**
     * Same window pattern for the double-reward video. The window opens in startDoubleAdFlow, and
     * the shown flag stops both the load callback and the timeout from acting twice.
     */
    private boolean mHasShownRewardedForDouble = false;
    private Runnable mDoubleAdTimeoutTask;
    /**
     * Kept so a new checkAnswer or resetGame path can cancel a reset still pending from an earlier
     * wrong answer.
     */
    private Runnable mWrongAnswerResetTask;
    /**
     * Shared rewarded ad used for doubling. loadRewardVideoAd replaces it only when the placement
     * id for the active task differs from mCurrentRewardedPlacementId.
     */
    private ATRewardVideoAd mRewardVideoAd;
    private boolean mIsRewardedVideoLoaded = false;
    private String mCurrentRewardedPlacementId = null;
    // 从广告页返回时刷新横幅的标记
    private boolean mComingBackFromRewarded = false;
    // 下次回到前台时需要刷新横幅
    private boolean mPendingBannerRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // 只有在同意隐私政策后才初始化SDK
        if (TapGameApplication.isPrivacyAgreed(this)) {
            TapGameApplication.initSDK(this);
        }
        
        // 检测到新的安装后，清空历史并让首次点击翻倍跳过冷却
        ensureHardResetOnFreshInstall();
        // Runs after the hard reset, so after a fresh install the double prefs file has already
        // been cleared and this writes today's day with a count of 0.
        ensureDoubleDailyState();
        // 初始化最近一次激励广告展示时间
        SharedPreferences doubleSp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
        mLastRewardedShowTime = doubleSp.getLong(KEY_LAST_REWARDED_SHOW, 0L);
        TaskManager.ensureInitialized(this);
        // 安装或更新后重置资料卡中的邀请码
        ensureProfileFreshOnInstall();
        
        // 无论是否同意隐私政策，都初始化基本UI和游戏
        initViews();
        // Creates mIdiomGame and mHandler and shows the first puzzle. The ad loads start only
        // after this, so the game and handler their callbacks use already exist.
        setupGame();
        loadInterstitialAd();
        loadBannerAd();
        loadRewardVideoAd();
        
        // 初始化显示值
        updateVitalityDisplay();
        updateGoldDisplay();
    }

    /**
     * Compares the package's firstInstallTime with the value stored in global_prefs; the -1
     * default guarantees a mismatch on the first run. On a mismatch it clears the double, daily
     * task and profile preference files, zeroes the cooldown start, marks first-after-install, and
     * records the new time, so the reset happens once per install.
     */
    private void ensureHardResetOnFreshInstall() {
        // 仅在首次安装时间发生变化（首装或重装）时执行，避免每次进入都清空
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            long currentInstallTime = pi != null ? pi.firstInstallTime : System.currentTimeMillis();
            SharedPreferences gSp = getSharedPreferences(PREF_GLOBAL, MODE_PRIVATE);
            long knownInstallTime = gSp.getLong(KEY_KNOWN_INSTALL_TIME, -1L);
            if (knownInstallTime != currentInstallTime) {
                // 检测到新的安装时间，进行一次硬重置并记录
                clearSharedPref(DOUBLE_PREF);
                // The double prefs file is cleared before its two keys are written again below.
                // Each apply updates the in-memory values at once, so the later puts survive the
                // clear.
                clearSharedPref("daily_tasks_prefs");
                clearSharedPref("profile_prefs");
                // 重置首次点击跳过标记
                getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE).edit()
                        .putLong(KEY_LAST_REWARDED_SHOW, 0L)
                        .putBoolean(KEY_FIRST_REWARDED_AFTER_INSTALL, true)
                        .apply();
                // Keeps the field in step with the zero just stored, since onCreate read the
                // stored value before this ran.
                mLastRewardedShowTime = 0L;
                // With the time recorded, later launches find a match and skip the reset.
                gSp.edit().putLong(KEY_KNOWN_INSTALL_TIME, currentInstallTime).apply();
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            // 忽略异常，不进行任何重置
        }
    }

    /**
     * Empties one named preferences file. Any exception is swallowed, so one failure doesn't stop
     * the remaining files from being cleared.
     */
    private void clearSharedPref(String name) {
        try {
            getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignore) {
            // 忽略清理异常，避免影响主流程
        }
    }

    /**
     * Only looks up views and sizes the top overlay. setupGame attaches the listeners later.
     */
    private void initViews() {
        mVitalityTextView = findViewById(R.id.tv_vitality);
        mGoldTextView = findViewById(R.id.tv_gold);
        mResultTextView = findViewById(R.id.tv_result);
        mBannerContainer = findViewById(R.id.banner_container);

        // 按钮初始化
        mResetButton = findViewById(R.id.btn_reset);
        mSettingsButton = findViewById(R.id.btn_settings);
        mHintButton = findViewById(R.id.btn_hint);
        mGoldStoneImageView = findViewById(R.id.iv_gold_stone);
        mEnergyStoneImageView = findViewById(R.id.iv_energy_stone);  // 初始化体力石按钮
        // 顶部渐隐容器
        mTopOverlayContainer = findViewById(R.id.fl_top_overlay_container);
        mHintImageView = findViewById(R.id.iv_hint_image);
        // 让顶部渐隐容器高度约为屏幕的 1/3
        if (mTopOverlayContainer != null) {
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int targetHeight = screenHeight / 3;
            ViewGroup.LayoutParams lp = mTopOverlayContainer.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
            } else {
                lp.height = targetHeight;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mTopOverlayContainer.setLayoutParams(lp);
        }

        // 初始化成语框
        mIdiomBoxes = new TextView[4];
        // Both arrays are fixed at four entries. Their indexes match IdiomGame's box and character
        // indexes, and resetGame labels buttons from shuffledChars[0..3].
        mIdiomBoxes[0] = findViewById(R.id.idiom_box_1);
        mIdiomBoxes[1] = findViewById(R.id.idiom_box_2);
        mIdiomBoxes[2] = findViewById(R.id.idiom_box_3);
        mIdiomBoxes[3] = findViewById(R.id.idiom_box_4);

        // 初始化字块按钮
        mCharButtons = new Button[4];
        mCharButtons[0] = findViewById(R.id.char_button_1);
        mCharButtons[1] = findViewById(R.id.char_button_2);
        mCharButtons[2] = findViewById(R.id.char_button_3);
        mCharButtons[3] = findViewById(R.id.char_button_4);

        // 打印布局尺寸（px），便于人工微调
        logCurrentUiConfig();
    }

    /**
     * Logs the smallest screen width in dp and four dimension resources converted to pixels under
     * tag UI_DEBUG. A lookup failure is logged as a warning instead of stopping startup.
     */
    private void logCurrentUiConfig() {
        try {
            int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;
            int pxIdiomY = getResources().getDimensionPixelSize(R.dimen.idiom_boxes_translation_y);
            int pxActionY = getResources().getDimensionPixelSize(R.dimen.action_buttons_translation_y);
            int pxCharY = getResources().getDimensionPixelSize(R.dimen.char_buttons_translation_y);
            int pxHintBg = getResources().getDimensionPixelSize(R.dimen.main_top_overlay_bg_height);
            Log.d("UI_DEBUG", "smallestScreenWidthDp=" + smallestDp
                    + ", idiom_boxes_translation_y(px)=" + pxIdiomY
                    + ", action_buttons_translation_y(px)=" + pxActionY
                    + ", char_buttons_translation_y(px)=" + pxCharY
                    + ", main_top_overlay_bg_height(px)=" + pxHintBg);
        } catch (Exception e) {
            Log.w("UI_DEBUG", "Failed to log UI config", e);
        }
    }

    /**
     * Creates the game and handler before wiring listeners, then ends with resetGame, which fills
     * the buttons from the shuffled characters and loads the hint image.
     */
    private void setupGame() {
        mIdiomGame = new IdiomGame();
        mHandler = new Handler(Looper.getMainLooper());

        // 初始化UI显示
        updateVitalityDisplay();
        updateGoldDisplay();

        // 设置点击事件
        for (int i = 0; i < mCharButtons.length; i++) {
            // Copied into a final local because the anonymous listener captures it, so each
            // button's listener keeps its own index.
            final int charIndex = i;
            mCharButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCharButtonClick(charIndex);
                }
            });
        }

        for (int i = 0; i < mIdiomBoxes.length; i++) {
            final int boxIndex = i;
            mIdiomBoxes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIdiomBoxClick(boxIndex);
                }
            });
        }

        // 重置按钮点击事件
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGame();
            }
        });

        // 设置按钮点击事件
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsSheet();
            }
        });

        // 右侧入口：我的资料
        View myProfile = findViewById(R.id.btn_my_profile);
        // The profile entry may be absent from the layout, so its listener is attached only when
        // the view exists.
        if (myProfile != null) {
            myProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfileDialog();
                }
            });
        }

        // 提示按钮点击事件
        mHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHintDialog();
            }
        });

        // 金币石按钮点击事件
        mGoldStoneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FortuneManager.showFortuneDialog(MainActivity.this, MainActivity.this);
            }
        });

        // 体力石按钮点击事件
        mEnergyStoneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnergyDialog();
            }
        });

        // Needs mIdiomGame, mHandler and both view arrays set above. Called here, it shows the
        // first puzzle.
        resetGame();
    }

    /**
     * Places the tapped character into the leftmost empty box. Example: boxes 0 and 1 are filled
     * and box 2 is empty; tapping button 3 records selection 3 to box 2, writes shuffledChars[3]
     * into box 2 and dims button 3. An already selected button, or a tap when no box is empty,
     * changes nothing. Filling the fourth box runs checkAnswer at once.
     */
    private void onCharButtonClick(int charIndex) {
        if (mIdiomGame.isCharSelected(charIndex)) {
            return; // 已选中的字块不可点击
        }

        // 找到第一个空的成语框
        int targetBoxIndex = -1;
        for (int i = 0; i < mIdiomBoxes.length; i++) {
            // Emptiness is judged from the view text, so box text and IdiomGame selection must
            // stay in step. resetGame, onIdiomBoxClick and setCorrectIdiomOrder clear boxes
            // together with the matching game state.
            if (mIdiomBoxes[i].getText().length() == 0) {
                targetBoxIndex = i;
                break;
            }
        }

        if (targetBoxIndex != -1) {
            // 选择字块
            mIdiomGame.selectChar(charIndex, targetBoxIndex);
            // 更新成语框显示
            char[] shuffledChars = mIdiomGame.getShuffledChars();
            mIdiomBoxes[targetBoxIndex].setText(String.valueOf(shuffledChars[charIndex]));
            // 半透明显示已选中的字块按钮
            mCharButtons[charIndex].setAlpha(0.5f);
            // 添加动画效果
            animateCharSelection(mCharButtons[charIndex], mIdiomBoxes[targetBoxIndex]);

            // 检查是否所有成语框都已填满
            if (mIdiomGame.isAllSelected()) {
                checkAnswer();
            }
        }
    }

    private void onIdiomBoxClick(int boxIndex) {
        if (mIdiomBoxes[boxIndex].getText().length() == 0) {
            return; // 空框不可点击
        }

        // 取消选择字块
        int charIndex = mIdiomGame.unselectChar(boxIndex);
        // unselectChar reports which button was in this box. -1 means the game had no selection
        // there, and then the box text is left unchanged.
        if (charIndex != -1) {
            // 清空成语框显示
            mIdiomBoxes[boxIndex].setText("");
            // 恢复字块按钮状态
            mCharButtons[charIndex].setAlpha(1.0f);
        }
    }

    /**
     * Acts only when all four boxes are filled. It first cancels any reset still pending from an
     * earlier wrong answer, so that reset cannot wipe the board while this result is showing.
     */
    private void checkAnswer() {
        if (mIdiomGame.isAllSelected()) {
            if (mHandler != null && mWrongAnswerResetTask != null) {
                mHandler.removeCallbacks(mWrongAnswerResetTask);
            }
            boolean isCorrect = mIdiomGame.checkAnswer();
            
            if (isCorrect) {
                // 检查是否需要双倍奖励
                boolean isDouble = mIdiomGame.isDoubleReward();

                // Example: after a fully watched double video, the next correct answer adds 2
                // vitality and clears the flag, so only one win is doubled. Without the flag the
                // gain is 1.
                int addValue = isDouble ? 2 : 1;

                if (isDouble) {
                    mIdiomGame.setDoubleReward(false);
                }
                mIdiomGame.addVitality(addValue);
                updateVitalityDisplay();

                String message = isDouble ? "获得翻倍奖励：+2 体力值" : "获得奖励：+1 体力值";
                showDebugToast(message);
                
                // 记录任务完成并发放奖励
                int rewardAmount = TaskManager.recordPassSuccessAndGetReward(this);
                if (rewardAmount > 0) {
                    mIdiomGame.addGold(rewardAmount);
                    updateGoldDisplay();
                    showDebugToast("任务完成，奖励+" + rewardAmount + "元宝");
                }
                
                // 检查广告冷却间隔：如果上次展示距今大于50s，则展示插屏并进入处理流程
                long nowTs = System.currentTimeMillis();
                // Example: the last interstitial at 100000 ms and a win at 140000 ms give a gap of
                // 40000, under 50000, so the success dialog opens directly; a win at 160000 starts
                // the ad flow. A stored 0 becomes Long.MAX_VALUE, so it always passes.
                long timeSinceLast = mLastInterstitialShowTime == 0 ? Long.MAX_VALUE : (nowTs - mLastInterstitialShowTime);
                boolean canShowAd = timeSinceLast >= 50_000L;
                
                if (canShowAd) {
                    // 启动广告展示流程：已准备好则立即展示，否则等待加载，8秒仍未展示则直接显示成功弹窗
                    startSuccessAdFlow();
                } else {
                    // 兜底：距离上次广告不足50秒则直接显示成功弹窗
                    showCorrectAnswerResult();
                }
            } else {
                // 显示答案错误提示（两秒）
                showDebugToast("回答错误");
                // 延迟两秒后重置游戏
                mHandler.postDelayed(mWrongAnswerResetTask = new Runnable() {
                    // The Runnable is kept in mWrongAnswerResetTask so a later checkAnswer can
                    // cancel it. After RESULT_DISPLAY_TIME (2000 ms) resetGame clears the wrong
                    // board.
                    @Override
                    public void run() {
                        resetGame();
                    }
                }, RESULT_DISPLAY_TIME);
            }
        }
    }

    /**
     * Shows the loaded interstitial, or opens the success dialog right away when none is ready. In
     * the show branch the dialog comes later, from onInterstitialAdClose, if mShowResultPending
     * was set.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd != null && mIsInterstitialLoaded) {
            // 重置广告奖励标志
            mAdRewardGiven = false;
            // 播放广告视频
            mInterstitialAd.show(MainActivity.this);
            mIsInterstitialLoaded = false;  // 广告展示后需要重置状态
        } else {
            // 如果广告没有加载成功，直接显示结果
            mShowResultPending = false;
            showCorrectAnswerResult();
        }
    }
    
    private void showCorrectAnswerResult() {
        // 显示成功弹窗
        showLevelCompleteDialog();
    }

    /**
     * Opens a spinner that can't be cancelled. If an interstitial is ready it is shown at once;
     * otherwise a load starts, and onInterstitialAdLoaded shows the ad if it arrives while the
     * window is still open. In both cases an 8000 ms timeout is posted, and if no ad has been
     * shown by then the spinner closes and the success dialog opens. A shown ad leads to the
     * dialog through mPendingShowSuccessAfterAd on close.
     */
    private void startSuccessAdFlow() {
        // 切换为过关广告窗口状态，显示loading，避免用户跳过
        showLoadingDialog();
        mIsInSuccessAdWindow = true;
        mHasShownInterstitialForSuccess = false;
        mPendingShowSuccessAfterAd = false;
        // 若广告已经准备好，立即展示插屏
        if (mIsInterstitialLoaded && mInterstitialAd != null) {
            mAdRewardGiven = false; // 展示前清空奖励发放标记
            mHasShownInterstitialForSuccess = true;
            mPendingShowSuccessAfterAd = true;
            hideLoadingDialog();
            mInterstitialAd.show(MainActivity.this);
        } else {
            // 若未加载，尝试触发加载（不阻塞流程）
            if (!mIsInterstitialLoading) {
                loadInterstitialAd();
            }
        }
        // 设置8秒超时计时
        if (mSuccessAdTimeoutTask != null) {
            // Removing the earlier timeout leaves at most one pending for the success flow.
            mHandler.removeCallbacks(mSuccessAdTimeoutTask);
        }
        mSuccessAdTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Makes the timeout do nothing after resetGame or after the ad's close has already
                // ended the window.
                if (!mIsInSuccessAdWindow) return;
                if (!mHasShownInterstitialForSuccess) {
                    // 8秒内广告未展示，关闭loading，直接显示成功弹窗
                    mIsInSuccessAdWindow = false;
                    hideLoadingDialog();
                showCorrectAnswerResult();
                }
            }
        };
        // The same 8 seconds also bounds a load started above; an ad that loads later than this
        // finds the window closed and is not shown.
        mHandler.postDelayed(mSuccessAdTimeoutTask, 8000);
        
    }

    /**
     * Builds the translucent spinner dialog once and reuses it. Back presses and outside touches
     * can't dismiss it, so only hideLoadingDialog closes it, and calling this while it is showing
     * does nothing.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            // 使用系统ProgressBar
            FrameLayout root = new FrameLayout(this);
            android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            root.addView(pb, lp);
            mLoadingDialog.setContentView(root);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    
    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 1小时2分5秒, 65 gives 1分5秒,
     * 120 gives 2分 because zero seconds are dropped when a larger unit is present, and both 7 and
     * 0 show only seconds, as 7秒 and 0秒.
     */
    private String formatSeconds(long totalSeconds) {
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("小时");
        if (m > 0) sb.append(m).append("分");
        if (h == 0 && m == 0) sb.append(s).append("秒"); else if (s > 0) sb.append(s).append("秒");
        return sb.toString();
    }

    /**
     * Starts the double-reward cooldown from now, both in memory and in DOUBLE_PREF, and clears
     * the first-after-install mark. It is called when the video is shown and again when playback
     * starts, so the later playback time is what the cooldown counts from.
     */
    private void markRewardedShowNow() {
        mLastRewardedShowTime = System.currentTimeMillis();
        getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE).edit()
                .putLong(KEY_LAST_REWARDED_SHOW, mLastRewardedShowTime)
                .putBoolean(KEY_FIRST_REWARDED_AFTER_INSTALL, false)
                .apply();
    }

    /**
     * Posts to the UI thread because ad callbacks may arrive elsewhere. It reloads the existing
     * banner view, or builds and loads a new one into the container when none exists, and swallows
     * exceptions from loadAd.
     */
    private void refreshBannerAd() {
        runOnUiThread(() -> {
            if (mBannerView != null) {
                try {
                    mBannerView.loadAd();
                } catch (Exception ignore) {
                }
            } else {
                loadBannerAd();
            }
        });
    }
    
    /**
     * Only raises today's count from 0 to 1; further calls on the same day leave it at 1. It
     * relies on ensureDoubleDailyState having reset the count when the day changed.
     */
    private void markFirstDoubleClickTodayIfNeeded() {
        SharedPreferences sp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
        int count = sp.getInt(KEY_DOUBLE_TODAY_COUNT, 0);
        if (count == 0) {
            sp.edit().putInt(KEY_DOUBLE_TODAY_COUNT, 1).apply();
        }
    }

    /**
     * Builds the dialog once (no title, full width, transparent background, not cancelable, so one
     * of its buttons must be used) and re-binds the three buttons before every show. If a button
     * is missing or not a Button, or an exception occurs, the dialog is not shown and only
     * showDebugToast, whose body is empty, is called.
     */
    private void showLevelCompleteDialog() {
        // 调试提示
        showDebugToast("显示成功弹窗");
        
        if (mLevelCompleteDialog == null) {
            mLevelCompleteDialog = new Dialog(this);
            mLevelCompleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mLevelCompleteDialog.setContentView(R.layout.dialog_level_complete);
            
            // 设置弹窗样式
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copying the window's current attributes first keeps its other settings while width,
            // height and gravity are replaced.
            params.copyFrom(mLevelCompleteDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            
            mLevelCompleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mLevelCompleteDialog.getWindow().setAttributes(params);
            mLevelCompleteDialog.setCanceledOnTouchOutside(false);
            mLevelCompleteDialog.setCancelable(false);
        }
        
        try {
            // 设置按钮点击事件
            View continueButton = mLevelCompleteDialog.findViewById(R.id.btn_continue);
            View doubleButton = mLevelCompleteDialog.findViewById(R.id.btn_double);
            View shareButton = mLevelCompleteDialog.findViewById(R.id.btn_share);
            
            if (continueButton != null && doubleButton != null && shareButton != null) {
                if (continueButton instanceof Button && doubleButton instanceof Button && shareButton instanceof Button) {
                    Button continueBtn = (Button) continueButton;
                    Button doubleBtn = (Button) doubleButton;
                    Button shareBtn = (Button) shareButton;
                    
                    // 继续闯关按钮点击事件
                    continueBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Continuing costs CONTINUE_VITALITY_COST, which is 1, before the next
                            // round starts.
                            mIdiomGame.addVitality(-CONTINUE_VITALITY_COST);
                            updateVitalityDisplay();
                            mLevelCompleteDialog.dismiss();
                            resetGame();
                        }
                    });
                    
                    // 翻倍奖励按钮点击事件
                    doubleBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 每次点击都视为新的一轮开始，重置标记
                            mHasStartedNewRoundAfterDouble = false;

                            // 加载最近一次激励广告展示的时间
                            SharedPreferences sp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
                            long last = sp.getLong(KEY_LAST_REWARDED_SHOW, 0L);
                            long now = System.currentTimeMillis();

                            // 如果从未展示过激励广告，立即放行
                            if (last == 0L) {
                                startDoubleAdFlow();
                                return;
                            }

                            // 冷却规则：55~75秒之间的随机数
                            long delta = Math.max(0, (now - last) / 1000L);
                            // Elapsed seconds are floored at 0 in case the stored time is later
                            // than the device clock. The target is 55 + 0..20, so 55 to 75
                            // seconds, drawn anew on each press. Example: 40 s elapsed against a
                            // target of 60 leaves 20, so the dialog closes, a new round starts and
                            // the toast reads 请20秒后重试.
                            int cooldownTarget = 55 + (int)(Math.random() * 21);

                            if (delta >= cooldownTarget) {
                                // 冷却时间已到，允许点击翻倍
                                startDoubleAdFlow();
                            } else {
                                // 冷却中，提示等待，关闭弹窗并开始新一轮，已完成的棋盘不再重复判定通关
                                long remaining = Math.max(1, cooldownTarget - delta);
                                // Closing the dialog here and starting a new round keeps the
                                // solved board from being judged again.
                                if (mLevelCompleteDialog != null && mLevelCompleteDialog.isShowing()) {
                                    mLevelCompleteDialog.dismiss();
                                }
                                startNewRoundIfNeededAfterDouble();
                                Toast.makeText(MainActivity.this,
                                        "请" + formatSeconds(remaining) + "后重试",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    
                    // 分享按钮点击事件
                    shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareGameSuccess();
                        }
                    });
                    
                    // 显示弹窗并添加调试日志
                    mLevelCompleteDialog.show();
                    System.out.println("弹窗显示：mLevelCompleteDialog.show() 被调用");
                } else {
                    showDebugToast("弹窗按钮类型错误");
                }
            } else {
                showDebugToast("弹窗按钮初始化失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDebugToast("弹窗显示失败：" + e.getMessage());
        }
    }
    
    /**
     * Keeps the current rewarded ad object unless the active task's placement id changed, then
     * always issues a new load. The listener is attached only when the object is created, and it
     * shares this activity's double-reward flags. Because placementId.equals is called, the id
     * from TapGameApplication must not be null.
     */
    private void loadRewardVideoAd() {
        String placementId = TapGameApplication.getRewardVideoAdIdForActiveTask(this);
        boolean needRecreate = (mRewardVideoAd == null) || mCurrentRewardedPlacementId == null || !placementId.equals(mCurrentRewardedPlacementId);
        if (needRecreate) {
            mRewardVideoAd = new ATRewardVideoAd(this, placementId);
            mCurrentRewardedPlacementId = placementId;
            mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    mIsRewardedVideoLoaded = true;
                    // 如果处于等待窗口且尚未展示，立即展示
                    if (mIsInDoubleWaitWindow && !mHasShownRewardedForDouble && mRewardVideoAd != null) {
                        // Lets an ad that arrives late still serve a double press: while the wait
                        // window is open and nothing was shown yet, it is shown immediately with
                        // the cooldown start recorded.
                        mDoubleAdPending = true;
                        mDoubleAdRewarded = false;
                        mHasShownRewardedForDouble = true;
                        hideLoadingDialog();
                        // 展示广告时更新冷却开始时间
                        markRewardedShowNow();
                        mRewardVideoAd.show(MainActivity.this);
                    }
                }
                
                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    mIsRewardedVideoLoaded = false;
                    showDebugToast("激励视频广告加载失败");
                    // 标记下次返回刷新横幅
                    mPendingBannerRefresh = true;
                }
                
                // Playback start records the cooldown time again, replacing the time stored at
                // show, and marks that onResume should refresh the banner.
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                    // 广告开始播放时记录时间
                    markRewardedShowNow();
                    // 记录：从广告页返回时需要刷新横幅
                    mComingBackFromRewarded = true;
                }
                
                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                    showDebugToast("激励视频播放失败");
                }
                
                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {}
                
                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {}
                
                @Override
                public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                    // 关闭后预加载下一次激励广告
                    mIsRewardedVideoLoaded = false;
                    // Reloading here may create a new ad object if the active task's placement
                    // changed since the last load.
                    loadRewardVideoAd();
                    // 结束等待窗口清理状态与超时，并隐藏loading
                    hideLoadingDialog();
                    if (mLevelCompleteDialog != null && mLevelCompleteDialog.isShowing()) {
                        mLevelCompleteDialog.dismiss();
                    }
                    // 关闭激励后下次返回也刷新一次横幅
                    mPendingBannerRefresh = true;
                    // 关闭激励后立即刷新横幅
                    refreshBannerAd();
                    mComingBackFromRewarded = true;
                    // 若展示了但未完成奖励，提示“需完整观看视频”
                    if (mDoubleAdPending && !mDoubleAdRewarded) {
                        // Pending without rewarded means the video was shown and closed before
                        // onReward fired. The user is told to watch in full, and a new round
                        // starts if none has yet.
                        Toast toast = Toast.makeText(MainActivity.this, "您需完整观看视频才能翻倍", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        startNewRoundIfNeededAfterDouble();
                    }
                    // Closes the wait window and cancels its timeout, so the timeout cannot later
                    // dismiss dialogs or start another round.
                    mIsInDoubleWaitWindow = false;
                    mHasShownRewardedForDouble = false;
                    if (mHandler != null && mDoubleAdTimeoutTask != null) {
                        mHandler.removeCallbacks(mDoubleAdTimeoutTask);
                    }
                    mDoubleAdPending = false;
                    mDoubleAdRewarded = false;
                }
                
                // Only sets the game's double flag; the extra vitality is added by checkAnswer on
                // the next correct answer. The success dialog is closed and the board reset once
                // through startNewRoundIfNeededAfterDouble.
                @Override
                public void onReward(ATAdInfo adInfo) {
                    // 发放奖励：标记下一关双倍
                    mIdiomGame.setDoubleReward(true);
                    showDebugToast("下一关奖励翻倍！");
                    if (mLevelCompleteDialog != null && mLevelCompleteDialog.isShowing()) {
                        mLevelCompleteDialog.dismiss();
                    }

                    // 今日首次点击翻倍：在完成激励回调时记录
                    markFirstDoubleClickTodayIfNeeded();
                    mDoubleAdRewarded = true;
                    // Gold bonus for the video-watch task. Only a positive amount is added and
                    // shown.
                    int rewardAmount = TaskManager.recordVideoWatchAndGetReward(MainActivity.this);
                    if (rewardAmount > 0) {
                        mIdiomGame.addGold(rewardAmount);
                        updateGoldDisplay();
                        showDebugToast("任务完成，奖励+" + rewardAmount + "元宝");
                    }

                    // 若本轮尚未开始过“下一题”，则立即开始一轮
                    startNewRoundIfNeededAfterDouble();
                }
            });
        }
        mIsRewardedVideoLoaded = false;
        mRewardVideoAd.load();
    }

    /**
     * The first caller after a double press resets the board, and later callers do nothing until
     * the button sets the flag back to false.
     */
    private void startNewRoundIfNeededAfterDouble() {
        if (!mHasStartedNewRoundAfterDouble) {
            mHasStartedNewRoundAfterDouble = true;
            resetGame();
        }
    }

    /**
     * Sends a plain-text share through the system chooser. The text includes the current idiom
     * from the game.
     */
    private void shareGameSuccess() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "成语拼字游戏");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "我在成语拼字游戏中成功闯关了！当前成语：" + mIdiomGame.getCurrentIdiom());
        
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    /**
     * Cancels the ad wait timer and the success and double timeouts, clears their flags and hides
     * the spinner before resetting the game, so no pending Runnable can show a dialog for the old
     * round. It then rebuilds the board from IdiomGame: empty framed boxes, buttons labelled from
     * shuffledChars at full alpha, hidden result text, current counters and the hint image. It
     * leaves the energy flags and mDoubleAdPending untouched.
     */
    private void resetGame() {
        // 重置等待状态：移除延迟展示结果的回调
        if (mHandler != null && mAdWaitTimer != null) {
            mHandler.removeCallbacks(mAdWaitTimer);
        }
        mAdWaitTimer = null;
        mShowResultPending = false; // 重置等待结果显示的标记
        
        // 重置过关广告相关状态与计时
        if (mHandler != null && mSuccessAdTimeoutTask != null) {
            mHandler.removeCallbacks(mSuccessAdTimeoutTask);
        }
        mSuccessAdTimeoutTask = null;
        mIsInSuccessAdWindow = false;
        mHasShownInterstitialForSuccess = false;
        mPendingShowSuccessAfterAd = false;
        // 重置翻倍等待窗口状态与超时计时
        if (mHandler != null && mDoubleAdTimeoutTask != null) {
            mHandler.removeCallbacks(mDoubleAdTimeoutTask);
        }
        mDoubleAdTimeoutTask = null;
        mIsInDoubleWaitWindow = false;
        mHasShownRewardedForDouble = false;
        hideLoadingDialog();
        
        // 重置游戏逻辑
        mIdiomGame.resetGame();

        // 重置成语框显示
        for (TextView box : mIdiomBoxes) {
            box.setText("");
            box.setBackgroundResource(R.drawable.idiom_box_frame);
        }

        // 重置字块按钮
        char[] shuffledChars = mIdiomGame.getShuffledChars();
        // Reads shuffledChars by button index, so the game's array must hold at least four
        // characters.
        for (int i = 0; i < mCharButtons.length; i++) {
            mCharButtons[i].setText(String.valueOf(shuffledChars[i]));
            mCharButtons[i].setAlpha(1.0f);
        }

        // 隐藏结果显示
        mResultTextView.setVisibility(View.INVISIBLE);

        // 更新UI显示
        updateVitalityDisplay();
        updateGoldDisplay();

        // 更新提示图片
        updateHintImage();
    }

    /**
     * Loads the asset media/image<N>.jpeg with N one more than the idiom index. A negative index
     * or a missing asset clears the image, and try-with-resources closes the stream. On success
     * the view is also made visible.
     */
    private void updateHintImage() {
        if (mHintImageView != null && mIdiomGame != null) {
            int idx = mIdiomGame.getCurrentIdiomIndex();
            if (idx < 0) {
                mHintImageView.setImageDrawable(null);
                return;
            }
            // Example: idiom index 0 loads media/image1.jpeg and index 9 loads media/image10.jpeg.
            int imageIndex = idx + 1; // 1-based
            String imagePath = "media/image" + imageIndex + ".jpeg";
            android.content.res.AssetManager assetManager = getAssets();
            try (java.io.InputStream ims = assetManager.open(imagePath)) {
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(ims);
                mHintImageView.setImageBitmap(bitmap);
                mHintImageView.setVisibility(View.VISIBLE);
            } catch (java.io.IOException e) {
                mHintImageView.setImageDrawable(null); // 无图则清空
            }
        }
    }

    /**
     * Formats through string resources with the current game value as the argument, so they must
     * run after each change to vitality or gold.
     */
    private void updateVitalityDisplay() {
        mVitalityTextView.setText(getString(R.string.vitality, mIdiomGame.getVitality()));
    }

    private void updateGoldDisplay() {
        mGoldTextView.setText(getString(R.string.gold, mIdiomGame.getGold()));
    }

    /**
     * Grows the target box from half size to full size on both axes over 300 ms with ease-in and
     * ease-out.
     */
    private void animateCharSelection(View charButton, View targetBox) {
        // 添加点击动画效果
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(targetBox, "scaleX", 0.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(targetBox, "scaleY", 0.5f, 1f);
        
        scaleX.setDuration(300);
        scaleY.setDuration(300);
        
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        
        scaleX.start();
        scaleY.start();
    }

    /**
     * Creates a new banner view on each call and adds it to the container. refreshBannerAd calls
     * this only when mBannerView is null and otherwise reloads the existing view. Load results
     * reach only showDebugToast, which shows nothing.
     */
    private void loadBannerAd() {
        // 创建并配置横幅广告
        mBannerView = new ATBannerView(this);
        mBannerView.setPlacementId(TapGameApplication.getBannerAdId());

        ViewGroup.LayoutParams bannerLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        mBannerView.setLayoutParams(bannerLayoutParams);
        
        // 设置最高层级显示
        mBannerView.setElevation(1000f);
        // A high elevation and translationZ draw the banner above sibling views in the same
        // container.
        mBannerView.setTranslationZ(1000f);
        
        mBannerView.setBannerAdListener(new ATBannerExListener() {
            @Override
            public void onBannerLoaded() {
                showDebugToast("横幅广告加载成功");
            }

            @Override
            public void onBannerFailed(AdError adError) {
                showDebugToast("横幅广告加载失败: " + adError.getFullErrorInfo());
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {

            }

            @Override
            public void onBannerShow(ATAdInfo adInfo) {
              
            }

            @Override
            public void onBannerClose(ATAdInfo adInfo) {
              
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo adInfo) {
               
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
            }

            @Override
            public void onDownloadConfirm(Context context, ATAdInfo adInfo,
                    ATNetworkConfirmInfo confirmInfo) {
            }

            @Override
            public void onDeeplinkCallback(boolean isRefresh, ATAdInfo adInfo, boolean isSuccess) {
            
                
            }
        });

        // 将广告添加到原始容器中
        mBannerContainer.addView(mBannerView);
        
        // 加载广告
        mBannerView.loadAd();
    }

    /**
     * Settings.canDrawOverlays reports whether this app may add windows above other apps. The
     * floating banner needs that permission.
     */
    private boolean checkOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Opens the system overlay-permission screen for this package with request code 1234.
     */
    private void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 1234);
    }

    /**
     * Moves the banner out of its container into a new FrameLayout added as an overlay window at
     * the bottom of the screen, so it stays visible above a dialog. It does nothing if a window is
     * already showing, no banner exists, or overlay permission is missing. Because the window
     * can't take focus or touches, input passes to whatever lies below.
     */
    private void createFloatingBannerWindow() {
        if (mIsFloatingBannerShowing || mBannerView == null) return;
        
        if (!checkOverlayPermission()) {
            Log.w(TAG, "没有浮动窗口权限，无法创建浮动横幅广告");
            return;
        }

        try {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
            // versions use TYPE_PHONE.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
            
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            
            mFloatingBannerView = new FrameLayout(this);
            // A view can have only one parent, so the banner is detached from the container before
            // it goes into the overlay wrapper.
            if (mBannerView.getParent() != null) {
                ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            }
            
            ((FrameLayout) mFloatingBannerView).addView(mBannerView);
            mWindowManager.addView(mFloatingBannerView, params);
            mIsFloatingBannerShowing = true;
            
            Log.d(TAG, "浮动横幅广告窗口创建成功");
        } catch (Exception e) {
            Log.e(TAG, "创建浮动横幅广告窗口失败", e);
        }
    }

    /**
     * Undoes createFloatingBannerWindow: it detaches the banner, removes the overlay window and
     * puts the banner back into its container. It does nothing unless a window is showing.
     */
    private void removeFloatingBannerWindow() {
        if (!mIsFloatingBannerShowing || mFloatingBannerView == null || mWindowManager == null) {
            return;
        }
        
        try {
            if (mBannerView != null && mBannerView.getParent() != null) {
                ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            }
            mWindowManager.removeView(mFloatingBannerView);
            mIsFloatingBannerShowing = false;
            
            if (mBannerView != null && mBannerContainer != null) {
                mBannerContainer.addView(mBannerView);
            }
            
            Log.d(TAG, "浮动横幅广告窗口移除成功");
        } catch (Exception e) {
            Log.e(TAG, "移除浮动横幅广告窗口失败", e);
        }
    }

    /**
     * Called when a registered dialog opens; it lifts the banner into the overlay window.
     */
    @Override
    public void onDialogShow() {
        createFloatingBannerWindow();
    }

    /**
     * Called when that dialog closes; it returns the banner to its container.
     */
    @Override
    public void onDialogDismiss() {
        removeFloatingBannerWindow();
    }

    /**
     * Returns at once while a load is running. Otherwise it creates a new interstitial object,
     * replacing the previous one, and starts loading. On load it shows immediately if the energy
     * flow is pending or a win is waiting in its ad window. Each close starts the next load, so
     * the next win usually finds an ad ready.
     */
    private void loadInterstitialAd() {
        if (mIsInterstitialLoading) return;  // 防止重复加载
        
        mIsInterstitialLoading = true;
        mIsInterstitialLoaded = false;

        // 创建并加载插屏广告
        mInterstitialAd = new ATInterstitial(this, TapGameApplication.getInterstitialAdId());
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // 标记广告加载成功
                mIsInterstitialLoading = false;
                mIsInterstitialLoaded = true;
                
                // 显示广告加载成功的提示
                showDebugToast("插屏广告加载成功");

                if (mEnergyAdPending) {
                    // The energy case is checked first, so it takes priority when both it and the
                    // success window are set.
                    mInterstitialAd.show(MainActivity.this);
                } else if (mIsInSuccessAdWindow && !mHasShownInterstitialForSuccess) {
                    // 关键：在回调里就立即展示插屏，避免再次进入广告加载循环
                    mAdRewardGiven = false;
                    mHasShownInterstitialForSuccess = true;
                    mPendingShowSuccessAfterAd = true; // 关闭后显示成功弹窗
                    hideLoadingDialog();
                    mInterstitialAd.show(MainActivity.this);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                // 标记广告加载失败
                mIsInterstitialLoading = false;
                mIsInterstitialLoaded = false;
                showDebugToast("广告加载失败，请稍后再试");
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo entity) {

            }

            // The time stored here feeds the 50-second check in checkAnswer and the interval check
            // in shouldShowAd.
            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                // 记录广告展示时间，用于控制每50秒最多展示一次
                mLastInterstitialShowTime = System.currentTimeMillis();
            }

            // Close work runs on the UI thread because it touches views, dialogs and game state.
            // The success window is handled first; the energy branch then returns early, skipping
            // the gold reward and the pending result.
            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                // 将UI结果显示切换到主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 过关广告窗口：在Ad关闭后显示成功弹窗
                        if (mPendingShowSuccessAfterAd) {
                            mPendingShowSuccessAfterAd = false;
                            mIsInSuccessAdWindow = false;
                            hideLoadingDialog();
                            showCorrectAnswerResult();
                        }
                        // Pays the one vitality point only if video-end did not already pay it,
                        // then clears the energy flags and starts the next load.
                        if (mEnergyAdPending) {
                            if (!mEnergyAdRewarded) {
                                mIdiomGame.addVitality(1);
                                updateVitalityDisplay();
                                showDebugToast("获得1点体力值！");
                                mEnergyAdRewarded = true;
                            }
                            mEnergyAdPending = false;
                            mEnergyAdRewarded = false;
                            mAdRewardGiven = false;

                            // 体力广告关闭后，立即加载下一条广告，减少等待
                            loadInterstitialAd();
                            return;
                        }
                        if (mShowResultPending) {
                            showCorrectAnswerResult();
                            mShowResultPending = false;
                        }
                        // If video-end already paid, this does nothing; otherwise an interstitial
                        // closed without a video-end callback still pays 100 gold here, once.
                        if (!mAdRewardGiven) {
                            mIdiomGame.addGold(100);
                            updateGoldDisplay();
                            showDebugToast("恭喜获得奖励：+100元宝");
                            mAdRewardGiven = true;
                        }

                        // 关键：插屏广告播放完毕后，立即预加载下一条广告
                        loadInterstitialAd();
                    }
                });
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo entity) {

            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo entity) {
                // 视频结束回调，放到主线程处理
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The energy path pays one vitality here and returns before the gold
                        // branch. The close callback later pays only if this did not.
                        if (mEnergyAdPending) {
                            if (!mEnergyAdRewarded) {
                                mIdiomGame.addVitality(1);
                                updateVitalityDisplay();
                                showDebugToast("获得1点体力值！");
                                mEnergyAdRewarded = true;
                            }
                            return;
                        }
                        if (!mAdRewardGiven) {
                            mIdiomGame.addGold(100);
                            updateGoldDisplay();
                            showDebugToast("恭喜获得奖励：+100元宝");
                            mAdRewardGiven = true;
                        }
                    }
                });
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                // 处理视频播放错误
                showDebugToast("插屏广告视频播放错误: " + adError.getFullErrorInfo());
            }
        });

        // 开始加载广告
        mInterstitialAd.load();
    }

    // 检查是否应该显示广告，并确保广告在展示时正确标志状态
    private boolean shouldShowAd() {
        // 距上次展示不足 20 秒则不显示
        long currentTime = System.currentTimeMillis();
        // Returns true only when the interval since the last interstitial has passed and an ad is
        // loaded; a zero time counts as never shown. Otherwise it may start a load and posts
        // mAdWaitTimer for AD_WAIT_TIMEOUT. When that timer fires it shows the ad, setting
        // mShowResultPending so the close opens the result, or opens the success dialog directly.
        // In that case it returns false.
        if (mLastInterstitialShowTime != 0 && currentTime - mLastInterstitialShowTime <= TapGameApplication.INTERSTITIAL_AD_INTERVAL) {
                return  false;
        }
        
        // 广告已加载，可以显示
        if (mIsInterstitialLoaded) {
            return true;
        }
        
        // 如果广告没有在加载中，尝试加载
        if (!mIsInterstitialLoading) {
            loadInterstitialAd();
        }
        
        // 显示正在加载的提示
        showDebugToast("正在加载广告，请稍候...");
        
        // 设置一个定时器，等待广告加载完成
        mAdWaitTimer = new Runnable() {
            // Checks the loaded flag only when the timer fires; a load finishing earlier does not
            // show the ad by itself.
            @Override
            public void run() {
                if (mIsInterstitialLoaded) {
                    // 广告加载成功，显示广告
                    mShowResultPending = true;
                    showInterstitialAd();
                } else {
                    // 广告加载失败或超时，显示正确答案结果
                    showCorrectAnswerResult();
                }
            }
        };
        
        // 设置 10 秒超时
        mHandler.postDelayed(mAdWaitTimer, TapGameApplication.AD_WAIT_TIMEOUT);
        
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Checks three separate refresh sources. Each one that is set triggers its own
        // refreshBannerAd, and the two activity flags are cleared after use.
        super.onResume();
        // 应用要求返回时刷新则刷新一次横幅
        if (TapGameApplication.consumeBannerRefreshOnReturn()) {
            refreshBannerAd();
        }
        // 若有待刷新标记，统一刷新一次
        if (mPendingBannerRefresh) {
            refreshBannerAd();
            mPendingBannerRefresh = false;
        }
        // 若从广告页返回（无论激励是否完整），刷新横幅
        if (mComingBackFromRewarded) {
            refreshBannerAd();
            mComingBackFromRewarded = false;
        }
    }

    /**
     * Detaching listeners and removing every queued message stops late ad callbacks and timeouts
     * from touching this activity after destruction. Open dialogs are dismissed and the floating
     * banner window is removed before super so their windows do not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (mBannerView != null) {
            mBannerView.destroy();
        }
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
        }
        if (mRewardVideoAd != null) {
            mRewardVideoAd.setAdListener(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mAdWaitTimer);
            mHandler.removeCallbacksAndMessages(null);
        }
        // 关闭可能存在的弹窗，避免窗口泄漏
        if (mLevelCompleteDialog != null && mLevelCompleteDialog.isShowing()) {
            mLevelCompleteDialog.dismiss();
        }
        if (mHintDialog != null && mHintDialog.isShowing()) {
            mHintDialog.dismiss();
        }
        if (mEnergyDialog != null && mEnergyDialog.isShowing()) {
            mEnergyDialog.dismiss();
        }
        if (mProfileDialog != null && mProfileDialog.isShowing()) {
            mProfileDialog.dismiss();
        }
        removeFloatingBannerWindow();
        super.onDestroy();
    }

    // 每30秒刷新横幅（不移除已有横幅，保持连续展示）
    private void startBannerAutoRefresh() {
        // Posts a task that refreshes the banner and then re-posts itself every 30000 ms. Any
        // earlier task is removed first, so only one loop runs. stopBannerAutoRefresh, or
        // onDestroy clearing the handler queue, ends it.
        if (mHandler == null) return;
        if (mBannerAutoRefreshTask != null) {
            mHandler.removeCallbacks(mBannerAutoRefreshTask);
        }
        mBannerAutoRefreshTask = new Runnable() {
            @Override
            public void run() {
                try {
                    refreshBannerAd();
                } catch (Exception ignore) {}
                if (mHandler != null) {
                    mHandler.postDelayed(this, BANNER_REFRESH_INTERVAL_MS);
                }
            }
        };
        mHandler.postDelayed(mBannerAutoRefreshTask, BANNER_REFRESH_INTERVAL_MS);
    }

    private void stopBannerAutoRefresh() {
        if (mHandler != null && mBannerAutoRefreshTask != null) {
            mHandler.removeCallbacks(mBannerAutoRefreshTask);
        }
    }

    // 显示提示弹窗
    private void showHintDialog() {
        // Builds the hint dialog once, then each time fills it with the current idiom's characters
        // separated by full-width commas. Back presses and outside touches don't close it.
        // Confirming charges vitality and arranges the buttons in answer order.
        if (mHintDialog == null) {
            mHintDialog = new Dialog(this);
            mHintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mHintDialog.setContentView(R.layout.dialog_hint);
            
            // 设置弹窗样式
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mHintDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            
            mHintDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mHintDialog.getWindow().setAttributes(params);
            mHintDialog.setCanceledOnTouchOutside(false); // 防止点击外部关闭
            mHintDialog.setCancelable(false); // 防止返回键关闭
        }

        // 获取当前成语
        String currentIdiom = mIdiomGame.getCurrentIdiom();
        
        // 格式化显示成语（添加逗号分隔）
        StringBuilder formattedIdiom = new StringBuilder();
        // A comma goes after each character except the last, so four characters give three commas.
        for (int i = 0; i < currentIdiom.length(); i++) {
            formattedIdiom.append(currentIdiom.charAt(i));
            if (i < currentIdiom.length() - 1) {
                formattedIdiom.append("，");
            }
        }
        
        // 设置提示内容
        TextView tvHintContent = mHintDialog.findViewById(R.id.tv_hint_content);
        tvHintContent.setText(formattedIdiom.toString());

        // 设置确认按钮点击事件
        Button btnConfirm = mHintDialog.findViewById(R.id.btn_hint_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHintDialog.dismiss();
                // 设置正确的成语顺序
                setCorrectIdiomOrder();
            }
        });

        // 显示弹窗
        mHintDialog.show();
    }

    // 设置正确的成语顺序
    private void setCorrectIdiomOrder() {
        // 扣除1点体力值
        mIdiomGame.addVitality(-1);
        updateVitalityDisplay();

        // 获取当前成语
        String currentIdiom = mIdiomGame.getCurrentIdiom();
        
        // 清空所有成语框
        for (int i = 0; i < mIdiomBoxes.length; i++) {
            // Every filled box is returned to its button first, so no selection still points at a
            // button that is about to be relabelled.
            int charIndex = mIdiomGame.unselectChar(i);
            if (charIndex != -1) {
                mCharButtons[charIndex].setAlpha(1.0f);
            }
            mIdiomBoxes[i].setText("");
        }

        // 按正确顺序排列字块
        for (int i = 0; i < currentIdiom.length() && i < mCharButtons.length; i++) {
            // Button i gets the idiom's i-th character, and IdiomGame's shuffled array is updated
            // to match, so tapping the buttons from left to right fills the correct answer. The
            // loop stops at the shorter of the idiom length and the button count.
            char correctChar = currentIdiom.charAt(i);
            // 在底部显示正确的字
            mCharButtons[i].setText(String.valueOf(correctChar));
            
            // 更新IdiomGame的shuffledChars数组，确保checkAnswer方法能正确验证
            mIdiomGame.updateShuffledChar(i, correctChar);
        }
    }

    /**
     * Creates the energy dialog once with its two actions and registers this activity for its show
     * and dismiss events, so the banner floats above it. Later calls only show it again, and any
     * exception is logged.
     */
    private void showEnergyDialog() {
        try {
            if (mEnergyDialog == null) {
                mEnergyDialog = new EnergyDialog(this, new EnergyDialog.OnEnergyDialogListener() {
                    @Override
                    public void onGetEnergyClick() {
                        try {
                            Log.d(TAG, "执行onGetEnergyClick方法 - 触发激励视频以获取体力");
                            mEnergyAdRewarded = false;
                            // Each tap creates a fresh rewarded ad that is shown as soon as it
                            // loads. Its own listener grants one vitality through
                            // mEnergyAdRewarded, separate from the shared double-reward ad.
                            mAdRewardGiven = true;
                            // 直接加载并展示体力专用激励视频广告
                            String energyVideoId = TapGameApplication.getEnergyRewardVideoAdId();
                            final ATRewardVideoAd energyAd = new ATRewardVideoAd(MainActivity.this, energyVideoId);
                            energyAd.setAdListener(new ATRewardVideoListener() {
                                @Override
                                public void onRewardedVideoAdLoaded() {
                                    // 加载完成立即展示
                                    energyAd.show(MainActivity.this);
                                }

                                @Override
                                public void onRewardedVideoAdFailed(AdError adError) {
                                    showDebugToast("激励视频加载失败，请稍后再试");
                                }

                                @Override
                                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                                    showDebugToast("激励视频播放失败");
                                }

                                @Override
                                public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {}

                                @Override
                                public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {}

                                @Override
                                public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {}

                                @Override
                                public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                                    // 若关闭但未满足完整激励，提示用户
                                    if (!mEnergyAdRewarded) {
                                        showDebugToast("需完整观看视频才能获得体力");
                                    }
                                    // Reset after close so the next energy video can pay again.
                                    mEnergyAdRewarded = false;
                                }

                                @Override
                                public void onReward(ATAdInfo adInfo) {
                                    // 完成激励，发放1体力
                                    if (!mEnergyAdRewarded) {
                                        mIdiomGame.addVitality(1);
                                        updateVitalityDisplay();
                                        showDebugToast("获得1点体力值！");
                                        mEnergyAdRewarded = true;
                                    }
                                }
                            });

                            showDebugToast("正在加载广告，请稍候...");
                            energyAd.load();
                        } catch (Exception e) {
                            Log.e(TAG, "onGetEnergyClick异常", e);
                        }
                    }
                    
                    @Override
                    public void onExchangeClick() {
                        try {
                            Log.d(TAG, "执行onExchangeClick方法");
                            int currentGold = mIdiomGame.getGold();
                            Log.d(TAG, "当前元宝数量: " + currentGold);
                            
                            // Example: 350 gold gives 3 exchanges costing 300, leaving 50 gold and
                            // adding 3 vitality. Under 100 gold nothing changes.
                            int exchangeCount = currentGold / 100; // 每100元宝兑换1体力
                            
                            if (exchangeCount > 0) {
                                int cost = exchangeCount * 100;
                                mIdiomGame.addGold(-cost); // 消耗元宝
                                mIdiomGame.addVitality(exchangeCount); // 获得体力
                                updateGoldDisplay();
                                updateVitalityDisplay();
                                showDebugToast("兑换成功！消耗" + cost + "元宝，获得" + exchangeCount + "点体力值！");
                            } else {
                                showDebugToast("元宝不足！需要至少100元宝才能兑换体力值。");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onExchangeClick异常", e);
                        }
                    }
                });
                mEnergyDialog.setOnDialogStateListener(this);
            }
            mEnergyDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showEnergyDialog异常", e);
            showDebugToast("显示体力值弹窗失败");
        }
    } 

    /**
     * Inflates a new bottom sheet on each call. Both document links close the sheet and open
     * WebViewActivity with an asset file name, and the version label is fixed text.
     */
    private void showSettingsSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.bottomsheet_settings, null);
        bottomSheetDialog.setContentView(view);

        View tvUserAgreement = view.findViewById(R.id.tv_user_agreement);
        View tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);

        tvUserAgreement.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            openMarkdownInWebView("用户协议.md");
        });

        tvPrivacyPolicy.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            openMarkdownInWebView("隐私政策.md");
        });

        // 设置版本号显示
        TextView tvVersion = view.findViewById(R.id.tv_version);
        if (tvVersion != null) {
            tvVersion.setText("当前版本号：1.2");
        }

        bottomSheetDialog.show();
    }

    /**
     * Passes the asset file name under the extra key file.
     */
    private void openMarkdownInWebView(String assetFileName) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("file", assetFileName);
        startActivity(intent);
    }
    
    /**
     * 在安装或更新时间变化时，清理资料卡中的邀请码并重置首次点击翻倍标记
     */
    private void ensureProfileFreshOnInstall() {
        try {
            SharedPreferences prefs = getSharedPreferences("profile_prefs", MODE_PRIVATE);
            // Keys on lastUpdateTime, so unlike the hard reset it also runs after an app update.
            // The -1 default makes the first run count as changed.
            long known = prefs.getLong("profile_last_update", -1L);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long updateTime = info != null ? info.lastUpdateTime : System.currentTimeMillis();
            if (known != updateTime) {
                // 更新时间变化，清理邀请码并重置首次点击时间，不影响其他偏好
                prefs.edit()
                        .remove("parent_id")
                        .putBoolean("parent_edited", false)
                        .putLong("profile_last_update", updateTime)
                        .apply();
                // Zeroing the cooldown start lets the first double press after an install or
                // update skip the wait.
                getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE).edit()
                        .putLong(KEY_LAST_REWARDED_SHOW, 0L)
                        .putBoolean(KEY_FIRST_REWARDED_AFTER_INSTALL, true)
                        .apply();
                mLastRewardedShowTime = 0L;
            }
        } catch (PackageManager.NameNotFoundException ignore) {}
    }
    
    /**
     * 显示“我的资料”弹窗
     */
    private void showProfileDialog() {
        // Builds a cancelable, dimmed profile dialog once, then refreshes its contents from
        // profile_prefs and TaskManager on each open. The invite-code row opens the editor only
        // while no code has been saved, and a save refreshes the row text. It then shows two
        // completion times, a short signature and a repeated watermark.
        if (mProfileDialog == null) {
            mProfileDialog = new Dialog(this);
            mProfileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProfileDialog.setContentView(R.layout.dialog_profile);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mProfileDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            mProfileDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mProfileDialog.getWindow().setAttributes(params);
            mProfileDialog.setCanceledOnTouchOutside(true);
            mProfileDialog.setCancelable(true);
            // 开启背景变暗
            Window w = mProfileDialog.getWindow();
            // Clearing and then adding FLAG_DIM_BEHIND leaves the flag set whatever the theme
            // applied, before the dim is set to 50%.
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.5f);
        }
        
        SharedPreferences prefs = getSharedPreferences("profile_prefs", MODE_PRIVATE);
        String savedParent = prefs.getString("parent_id", "");
        boolean parentEdited = prefs.getBoolean("parent_edited", false);

        // 关闭按钮
        ImageButton closeBtn = mProfileDialog.findViewById(R.id.btn_close_profile);
        if (closeBtn != null) closeBtn.setOnClickListener(v -> mProfileDialog.dismiss());

        // 行点击：仅未设置时可点
        View rowParent = mProfileDialog.findViewById(R.id.row_parent);
        TextView tvParent = mProfileDialog.findViewById(R.id.tv_parent_value);
        if (tvParent != null) tvParent.setText(savedParent == null ? "" : savedParent);

        // 我的ID 暂置空
        TextView tvMyId = mProfileDialog.findViewById(R.id.tv_id_value);
        if (tvMyId != null) tvMyId.setText("");

        if (rowParent != null) {
            rowParent.setOnClickListener(v -> {
                if (!parentEdited) showParentEditDialog(() -> {
                    // 保存后刷新文本
                    SharedPreferences sp2 = getSharedPreferences("profile_prefs", MODE_PRIVATE);
                    String newP = sp2.getString("parent_id", "");
                    TextView tvP2 = mProfileDialog.findViewById(R.id.tv_parent_value);
                    if (tvP2 != null) tvP2.setText(newP == null ? "" : newP);
                });
            });
        }

        // 任务完成时间、签名与水印
        TextView tvT1 = mProfileDialog.findViewById(R.id.tv_task1_time);
        TextView tvT2 = mProfileDialog.findViewById(R.id.tv_task2_time);
        TextView tvSign = mProfileDialog.findViewById(R.id.tv_signature);
        TextView tvWm = mProfileDialog.findViewById(R.id.tv_watermark_overlay);
        // The labels 任务1 and 任务2 show TaskManager's task 2 and task 3 completion times; a null
        // time shows as -.
        String t1 = TaskManager.getTask2CompletionTime(this);
        String t2 = TaskManager.getTask3CompletionTime(this);
        // 中文化显示“任务1”与“任务2”
        String t1Display = "任务1：" + (t1 == null ? "-" : t1);
        String t2Display = "任务2：" + (t2 == null ? "-" : t2);
        if (tvT1 != null) tvT1.setText(t1Display);
        if (tvT2 != null) tvT2.setText(t2Display);
        // 生成签名，包含邀请码与首次安装时间及完成时间，可复制原文以人工验签
        try {
            long firstInstall = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            // The payload joins the invite code, firstInstallTime and both times with |.
            // Long-pressing copies the short signature and the full payload on two lines.
            String payload = (savedParent == null ? "" : savedParent)
                    + "|" + firstInstall
                    + "|" + (t1 == null ? "-" : t1)
                    + "|" + (t2 == null ? "-" : t2);
            String signature = sha256(payload);
            // The signature is the first 12 characters of the 64-character SHA-256 hex,
            // uppercased. If sha256 returned an empty string, substring throws, and the catch
            // below skips both the signature and the watermark.
            String sig = signature.substring(0, 12).toUpperCase();
            if (tvSign != null) {
                tvSign.setText("签名: " + sig + "  (长按复制)");
                tvSign.setOnLongClickListener(v2 -> {
                    try {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("sig", sig + "\n" + payload));
                        Toast.makeText(this, "签名已复制", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignore) {}
                    return true;
                });
            }
            // 水印文字
            if (tvWm != null) {
                String wm = "任务1: " + (t1 == null || t1.equals("-") ? "任务1未完成" : t1) + "  ";
                StringBuilder sb = new StringBuilder();
                // Ten lines, each repeating the label six times. A null or - time shows the
                // not-done text instead.
                int lines = 10;
                int repeat = 6;
                for (int i = 0; i < lines; i++) {
                    for (int j = 0; j < repeat; j++) sb.append(wm);
                    sb.append('\n');
                }
                tvWm.setText(sb.toString());
            }
        } catch (Exception ignore) {}

        mProfileDialog.show();
    }

    /**
     * Builds a new dialog on each call. A save accepts exactly eight digits after trimming and
     * stores them with parent_edited true, which makes the code read-only; it then runs onSaved
     * and closes the dialog.
     */
    private void showParentEditDialog(Runnable onSaved) {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_edit_parent_id);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(d.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.getWindow().setAttributes(params);
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        SharedPreferences prefs = getSharedPreferences("profile_prefs", MODE_PRIVATE);
        // Checked after the dialog is built, so once a code has been saved the method returns
        // without showing anything.
        if (prefs.getBoolean("parent_edited", false)) return; // 已只读，不允许打开

        ImageButton closeBtn = d.findViewById(R.id.btn_close_edit_parent);
        if (closeBtn != null) closeBtn.setOnClickListener(v -> d.dismiss());
        EditText et = d.findViewById(R.id.et_edit_parent_id);
        Button btnSave = d.findViewById(R.id.btn_save_edit_parent);
        if (et != null) {
            String saved = prefs.getString("parent_id", "");
            if (saved != null && !saved.isEmpty()) {
                et.setText(saved);
                et.setSelection(saved.length());
            } else {
                et.setText("");
            }
        }
        if (btnSave != null) btnSave.setOnClickListener(v -> {
            String val = et == null ? "" : et.getText().toString().trim();
            // Example: 12345678 passes. A value with seven digits after trimming, or one
            // containing any letter, is rejected and the dialog stays open.
            if (val.length() != 8 || !val.matches("\\d{8}")) {
                showDebugToast("邀请码需为8位数字");
                return;
            }
            prefs.edit().putString("parent_id", val).putBoolean("parent_edited", true).apply();
            if (onSaved != null) onSaved.run();
            d.dismiss();
        });
        d.show();
    }

    // 预留：生成8位随机数字（目前我的ID显示为空）
    private String generateRandomEightDigitId() {
        return "";
    }

    /**
     * Compares today's yyyyMMdd date in the default locale with the stored day. On the first run,
     * where the stored day is null, or on a new day, it stores today and resets the count to 0.
     */
    private void ensureDoubleDailyState() {
        SharedPreferences sp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String day = sp.getString(KEY_DOUBLE_DAY, null);
        if (!today.equals(day)) {
            // 跨天重置
            sp.edit().putString(KEY_DOUBLE_DAY, today)
                    .putInt(KEY_DOUBLE_TODAY_COUNT, 0)
                    .apply();
        }
    }

    /**
     * Rolls the day over first, so a count left from an earlier day is never returned.
     */
    private int getTodayDoubleCount() {
        ensureDoubleDailyState();
        SharedPreferences sp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
        return sp.getInt(KEY_DOUBLE_TODAY_COUNT, 0);
    }

    /**
     * Adds one to the stored count without checking the day, so ensureDoubleDailyState must run
     * first for the count to belong to today.
     */
    private void incrementTodayDoubleCount() {
        SharedPreferences sp = getSharedPreferences(DOUBLE_PREF, MODE_PRIVATE);
        int c = sp.getInt(KEY_DOUBLE_TODAY_COUNT, 0) + 1;
        sp.edit().putInt(KEY_DOUBLE_TODAY_COUNT, c).apply();
    }

    // 开始“点击翻倍”激励广告窗口：展示loading，8秒内未展示则提示稍后重试
    private void startDoubleAdFlow() {
        // Shows the spinner and opens the wait window. A loaded video is shown at once with the
        // cooldown start recorded; otherwise a load starts, and onRewardedVideoAdLoaded shows it
        // if it arrives in time. If the timeout fires with nothing shown, the success dialog
        // closes and a new round starts.
        showLoadingDialog();
        // Today's count is raised from 0 to 1 as soon as the flow starts, whether or not a video
        // is later shown.
        markFirstDoubleClickTodayIfNeeded();
        mIsInDoubleWaitWindow = true;
        mHasShownRewardedForDouble = false;
        if (mIsRewardedVideoLoaded && mRewardVideoAd != null) {
            mDoubleAdPending = true;
            mDoubleAdRewarded = false;
            mHasShownRewardedForDouble = true;
            hideLoadingDialog();
            // 立即展示，并更新冷却开始时间
            markRewardedShowNow();
            mRewardVideoAd.show(MainActivity.this);
        } else {
            // 未加载则尝试加载；一旦加载成功，在onLoaded分支会立即show
            loadRewardVideoAd();
        }
        // 设置8秒超时：若仍未展示，则取消loading并提示稍后重试
        if (mHandler != null && mDoubleAdTimeoutTask != null) {
            mHandler.removeCallbacks(mDoubleAdTimeoutTask);
        }
        mDoubleAdTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Returns early when the video was shown or resetGame already closed the window.
                if (!mIsInDoubleWaitWindow) return;
                if (!mHasShownRewardedForDouble) {
                    mIsInDoubleWaitWindow = false;
                    hideLoadingDialog();
                    if (mLevelCompleteDialog != null && mLevelCompleteDialog.isShowing()) {
                        mLevelCompleteDialog.dismiss();
                    }
                    startNewRoundIfNeededAfterDouble();
                    showDebugToast("展示广告失败，请稍后重试翻倍");
                }
            }
        };
        mHandler.postDelayed(mDoubleAdTimeoutTask, 8000);
    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 bytes, two lowercase digits per byte, giving 64
     * characters. Any exception returns an empty string.
     */
    private static String sha256(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 调试提示，当前不展示任何内容
    private void showDebugToast(String msg) {
    }

}
