/*
 * Runs a boost screen that grows a rocket from the point it was launched from and keeps it bobbing
 * over scrolling stars while AppTrafficHelper loads traffic and kills background apps. Control
 * passes from onCreate through a one-time pre-draw hook to animateIn, and the end of the intro
 * calls startLoopAnimations, which starts the traffic load. The load's callback posts message 1
 * three seconds later. That message replaces the rocket badge with a widening progress bar, shows
 * the ad if one has loaded, and ends with a pulsing check icon. The animators are held in fields
 * so message 1 and onDestroy can stop them.
 */
package com.melnovio.netmaster.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.model.AppEntry;
import com.melnovio.netmaster.app.view.RoundRectView;
import com.melnovio.netmaster.base.BaseActivity;
import com.melnovio.netmaster.util.AnimationListenerBase;
import com.melnovio.netmaster.util.AppTrafficHelper;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.netmaster.util.MarginUtil;

import java.util.List;

public class FastBoostActivity extends BaseActivity implements AppTrafficHelper.Callback
{
    private View contentView;
    private View progressBar;
    private ImageView rocketView;
    private RelativeLayout bgLayout;

    private TextView titleText;
    private TextView percentText;
    private ImageView rightIcon;

    /**
     * Subtracted from the source rect's top; below KitKat it is read from the system dimension,
     * otherwise it stays 0.
     */
    private int statusBarHeight;
    private RoundRectView starView;
    private ObjectAnimator rocketFloatAnimator;
    private ValueAnimator starAnimator;
    private ValueAnimator pulseAnimator;
    /**
     * Decor view width, set at the first pre-draw; 0 until then.
     */
    private int screenWidth;

    private View adContainer;
    /**
     * Set by the ad listener and read only when message 1 runs.
     */
    private boolean adLoaded = false;

    /**
     * Hands the layout id to BaseActivity; views are looked up after super.onCreate.
     */
    public FastBoostActivity()
    {
        super(R.layout.wfsdk_activity_fast_boost);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(-1, -1);
    }

    /**
     * Runs only after the intro scale ends. The rocket bobs 20 px down and back every second, and
     * the stars scroll one view height per second. Both loops run until handler message 1 or
     * onDestroy stops them.
     */
    private void startLoopAnimations()
    {
        rocketFloatAnimator = ObjectAnimator.ofFloat(rocketView, View.TRANSLATION_Y, 0, 20, 0);
        rocketFloatAnimator.setDuration(1000);
        rocketFloatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rocketFloatAnimator.start();

        LinearInterpolator interpolator = new LinearInterpolator();

        starView.setVisibility(View.VISIBLE);
        // Scrolls from 0 to the full measured height, so it needs layout to be done, which the
        // intro guarantees.
        starAnimator = ValueAnimator.ofFloat(0, starView.getMeasuredHeight());
        starAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float value = (float) valueAnimator.getAnimatedValue();
                starView.setOffset(0, value);
            }
        });
        starAnimator.setInterpolator(interpolator);
        starAnimator.setDuration(1000);
        starAnimator.setRepeatCount(ValueAnimator.INFINITE);
        starAnimator.start();

        // Loading starts only here, so both loop animators exist before message 1, which uses them
        // without a null check.
        AppTrafficHelper.loadTrafficDelta(getApplicationContext(), this);
    }

    /**
     * Runs the kill step on the loaded delta and posts its result, boxed as the message object, 3
     * s later.
     */
    @Override
    public void onAppsLoaded(List<AppEntry> delta)
    {
        int percent = AppTrafficHelper.killBackgroundApps(getApplicationContext(), delta);
        long delay = 3000;
        if (System.currentTimeMillis() - startTime < 3000)
        {
        }
        handler.sendMessageDelayed(handler.obtainMessage(1, percent), delay);
    }

    /**
     * Message 1 carries the percentage in obj; a value of 0 switches the title to the
     * perfect-result string and blanks the number.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    {
                    int percent = (int) msg.obj;
                    if (percent == 0)
                    {
                        titleText.setText(getString(R.string.wfsdk_boost_perfect));
                        percentText.setText("");
                    } else
                    {
                        percentText.setText(percent + "%");
                    }
                    // The badge hides and the bar appears in its place, scaling from its left
                    // edge, while the stars stop.
                    bgLayout.setVisibility(View.GONE);
                    progressBar.setPivotX(0);
                    progressBar.setVisibility(View.VISIBLE);
                    starAnimator.cancel();

                    // Widens the bar from its current width to 95% of the screen over 600 ms,
                    // repositioning bar and rocket on each step.
                    ValueAnimator progressAnimator = ValueAnimator.ofInt(progressBar.getMeasuredWidth(), (int) (screenWidth * 0.95));
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (int) animation.getAnimatedValue();

                            // Keep the growing bar within the screen edges
                            int offset = 0;
                            // With screenWidth 1000, left 100 and val 900, the right edge at 1000
                            // is past 975, so offset starts at -25. With a current width of 800,
                            // the next line adds 50, giving 25.
                            if (val + progressBar.getLeft() > screenWidth * 0.975)
                                offset = (int) (screenWidth * 0.975 - (val + progressBar.getLeft()));
                            else if (val + progressBar.getLeft() < screenWidth * 0.025)
                                offset = (int) (screenWidth * 0.025 - (val + progressBar.getLeft()));

                            offset += (val - progressBar.getWidth()) / 2;

                            MarginUtil.setMarginsAndSize(progressBar, progressBar.getTop(),
                                    progressBar.getLeft() + offset,
                                    val,
                                    progressBar.getMeasuredHeight());
                            // The rocket is centred vertically on the bar and placed half its own
                            // width in from the bar's left.
                            MarginUtil.setMargins(rocketView, progressBar.getTop() +
                                            (progressBar.getMeasuredHeight() - rocketView.getMeasuredHeight()) / 2,
                                    progressBar.getLeft() + rocketView.getMeasuredWidth() / 2);
                        }
                    });
                    progressAnimator.addListener(new AnimationListenerBase.AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The screen may close during the 600 ms; if it has, no pulse or click
                            // handlers are set up.
                            if (isDestroyed())
                                return;
                            // The check icon pulses from scale 1.2 down to 1 until onDestroy, while
                            // its alpha of 2 - value rises from 0.8 to 1.
                            ValueAnimator animator = ValueAnimator.ofFloat(1.2f, 1);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    float value = (float) valueAnimator.getAnimatedValue();
                                    rightIcon.setScaleX(value);
                                    rightIcon.setScaleY(value);
                                    rightIcon.setAlpha(2 - value);
                                }
                            });
                            animator.setInterpolator(new DecelerateInterpolator());
                            animator.setDuration(1000);
                            animator.setRepeatCount(ValueAnimator.INFINITE);
                            animator.start();
                            pulseAnimator = animator;

                            // Tapping the bar closes this screen and opens the app's own launch
                            // activity, while tapping the result area only closes it.
                            progressBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();

                                    Intent launchIntent = getPackageManager()
                                            .getLaunchIntentForPackage(getPackageName());
                                    startActivity(launchIntent);
                                    AnalyticsManager.getInstance().reportNetworkFastBoost("LaunchApp");
                                }
                            });

                            findViewById(R.id.wfsdk_boost_res).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });

                        }
                    });
                    progressAnimator.setDuration(600);
                    progressAnimator.start();

                    // adLoaded is read only here, so an ad that loads after this point leaves the
                    // container invisible.
                    if (adLoaded)
                    {
                        adContainer.setAlpha(1f);

                        // The container slides down over 600 ms, starting from the gap between its
                        // top and the close button's bottom.
                        int adOffset = adContainer.getTop() - findViewById(R.id.wfsdk_close).getBottom();
                        ObjectAnimator alpha = ObjectAnimator.ofFloat(adContainer, "alpha", 0f, 1f);
                        ObjectAnimator translationY = ObjectAnimator.ofFloat(adContainer, "translationY", -adOffset, 0);
                        translationY.setDuration(600);
                        translationY.start();
                    }
                    else
                        adContainer.setVisibility(View.INVISIBLE);

                    // Cancelling leaves the rocket mid-bob, so its offset is reset to 0.
                    if (rocketFloatAnimator.isRunning())
                        rocketFloatAnimator.cancel();
                    rocketView.setTranslationY(0);

                    findViewById(R.id.wfsdk_boost_res).setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    };

    /**
     * Centres the badge and rocket on the launch point, then scales both from 0.6 to 1.15 and back
     * to 1.0 over 400 ms before the loops start.
     */
    private void animateIn()
    {
        statusBarHeight = 0;
        findViewById(R.id.wfsdk_boost_res).setVisibility(View.INVISIBLE);

        findViewById(R.id.wfsdk_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Source bounds are the screen rectangle the launching intent came from. When they are
        // absent, the visible window frame is used with its top set to half its bottom, and the
        // case is logged and reported.
        Rect rect = getIntent().getSourceBounds();
        if (rect == null)
        {
            rect = new Rect();
            Logger.logError("icon rect is null");
            AnalyticsManager.getInstance().reportException("FastBoost", "null icon rect");

            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            rect.top = rect.bottom / 2;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // 获取状态栏高度
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // 根据资源ID获取响应的尺寸值
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        // Vertical centre of the launch point, taking half the rect width as the offset below its
        // top. With top 400, width 120 and no status bar, start is 460, so a 300-high badge gets a
        // top margin of 310.
        int start = rect.top - statusBarHeight + rect.width() / 2;
        MarginUtil.setMargins(bgLayout, start - bgLayout.getMeasuredHeight() / 2, rect.centerX() - bgLayout.getMeasuredWidth() / 2);
        MarginUtil.setMargins(rocketView, start - rocketView.getMeasuredHeight() / 2, rect.centerX() - rocketView.getMeasuredWidth() / 2);

        ValueAnimator animator = ValueAnimator.ofFloat(0.6f, 1.15f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float value = (float) valueAnimator.getAnimatedValue();
                rocketView.setScaleX(value);
                rocketView.setScaleY(value);
                bgLayout.setScaleX(value);
                bgLayout.setScaleY(value);
            }
        });
        animator.addListener(new AnimationListenerBase.AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Loops start only if the screen is still open.
                if (!isDestroyed())
                    startLoopAnimations();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Time onCreate ran; read by onAppsLoaded.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AnalyticsManager.getInstance().reportNetworkFastBoost("Start");
        overridePendingTransition(-1, -1);
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();

        contentView = findViewById(android.R.id.content);
        // animateIn reads measured sizes, so it runs at the first pre-draw after layout, and the
        // listener removes itself so this happens only once.
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                screenWidth = getWindow().getDecorView().getMeasuredWidth();
                animateIn();
                return true;
            }
        });

        rocketView = findViewById(R.id.wfsdk_fast_boost_rocket);
        titleText = findViewById(R.id.wfsdk_fast_boost_text_1);
        percentText = findViewById(R.id.wfsdk_fast_boost_text_2);
        bgLayout = findViewById(R.id.wfsdk_fast_boost_bg_1);
        progressBar = findViewById(R.id.wfsdk_fast_boost_bg_2);
        // Bar and stars stay hidden until message 1 and startLoopAnimations show them.
        progressBar.setVisibility(View.INVISIBLE);
        rightIcon = findViewById(R.id.wfsdk_fast_boost_right);
        starView = findViewById(R.id.wfsdk_fast_boost_star);
        starView.setVisibility(View.INVISIBLE);

        adContainer = findViewById(R.id.ad_container);
        // Reset on each creation; only the ad listener sets it to true.
        adLoaded = false;
        final NativeExpressAdView adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
            }
        });
        adView.loadAd(request);
    }

    /**
     * The bob, star and pulse loops never end by themselves, so closing the screen stops them and
     * drops a pending result; the intro and bar ends above start none once it is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        handler.removeMessages(1);
        if (rocketFloatAnimator != null)
            rocketFloatAnimator.cancel();
        if (starAnimator != null)
            starAnimator.cancel();
        if (pulseAnimator != null)
            pulseAnimator.cancel();
        super.onDestroy();
    }
}
