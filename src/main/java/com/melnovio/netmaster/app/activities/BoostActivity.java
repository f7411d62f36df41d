/*
 * Runs a boost screen as a fixed sequence driven by one main-thread Handler, where message codes
 * 0–6 each trigger the next step. After 500 ms it asks AppTrafficHelper to load app traffic and
 * receives the list through onAppsLoaded. It then either shows the list for selection or, if the
 * list is empty, goes straight to the "perfect" result. The boost button calls killBackgroundApps
 * and flies each checked app's icon into the circle. Once every icon animation has ended, it shows
 * the boosted result and moves the circle and text into the result layout. The steps share items,
 * finishedCount, boostedCount and startTime, and one ad is loaded at startup.
 */
package com.melnovio.netmaster.app.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.melnovio.netmaster.R;
import com.melnovio.netmaster.ads.AdBannerView;
import com.melnovio.netmaster.app.adapter.BoostListAdapter;
import com.melnovio.netmaster.app.model.AppEntry;
import com.melnovio.netmaster.base.BaseActivity;
import com.melnovio.netmaster.util.AnimationListenerBase;
import com.melnovio.netmaster.util.AppTrafficHelper;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;

import java.util.List;
import java.util.Random;

public class BoostActivity extends BaseActivity implements AppTrafficHelper.Callback {




    private RelativeLayout circleLayout;
    private ImageView boostRes;     //清理完之后的对勾图标
    private ImageView circleBg;    //圆圈背景
    private ImageView circleFg;    //圆圈前景，转圈的线
    private LinearLayout textLayout;
    private TextView boostText;
    private TextView boostRate;
    private RelativeLayout boostListLayout;
    private TextView listTitle;
    private Button boostButton;
    private ListView boostList;

    private ViewGroup adContainer;
    private AdBannerView adView;
    private BoostListAdapter listAdapter;
    private List<AppEntry> items;


    public BoostActivity() {
        super(R.layout.activity_boost);
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so every step
     * runs there. Delayed messages that arrive after the activity starts finishing are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                Logger.logDebug("finished! do nothing...");
                return;
            }
            switch (msg.what) {
                case 0:
                    // This activity is passed as the callback, so the loaded list comes back
                    // through onAppsLoaded as message 1.
                    AppTrafficHelper.loadTrafficDelta(BoostActivity.this, BoostActivity.this);
                    break;

                case 1:
                    showItems((List<AppEntry>) msg.obj);

                    break;
                case 2:
                    boostListLayout.removeAllViews();
                    boostListLayout.setVisibility(View.GONE);

                    Random random = new Random();
                    // The delay range grows with every 5 checked apps. Three checked apps give
                    // turn 1 and delays of 0–900 ms; seven give turn 2 and delays of 0–1900 ms.
                    // Delays always come in 100 ms steps.
                    int turn = countSelected() / 5 + 1;
                    int multiple = 10;
                    int max = turn * multiple;
                    for (int i = 0; i < items.size(); ++i) {
                        if (items.get(i).isChecked()) {
                            int delay = random.nextInt(max) * 100;
                            // Message 3 carries the icon to fly, and each checked entry gets
                            // exactly one.
                            handler.sendMessageDelayed(handler.obtainMessage(3, items.get(i).getIcon()), delay);
                        }
                    }
                    break;
                case 3: {
                    Drawable icon = (Drawable) msg.obj;
                    flyAppIcon(icon);
                    break;
                }
                case 4: {

                    showBoostedResult();

                    break;
                }
                case 5: {
                    showPerfectResult();


                    break;
                }
                case 6: {

                    transitionToResult();

                    break;
                }
            }
        }
    };

    /**
     * finishedCount counts icon animations that have ended. boostedCount holds the result of
     * killBackgroundApps and is zeroed on the perfect path. startTime marks the boost tap and is
     * used for the 3 s minimum in showBoostedResult.
     */
    private int finishedCount = 0;
    private int boostedCount = 0;
    private long startTime = 0;

    @Override
    public void onAppsLoaded(List<AppEntry> items) {
        // Posting instead of calling showItems directly keeps list handling on the handler's
        // thread, whatever thread the callback arrives on.
        handler.sendMessage(handler.obtainMessage(1, items));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }


    private void setupViews() {

        circleLayout = findViewById(R.id.circle_layout);

        boostRes = findViewById(R.id.boost_res);
        circleBg = findViewById(R.id.circle_bg);
        circleFg = findViewById(R.id.circle_fg);
        textLayout = findViewById(R.id.text_layout);
        boostText = findViewById(R.id.boost_text);
        boostRate = findViewById(R.id.boost_rate);
        boostListLayout = findViewById(R.id.boost_list_layout);
        listTitle = findViewById(R.id.list_title);
        boostList = findViewById(R.id.boost_list);
        boostButton = findViewById(R.id.boost_btn);
        // A tap slides the list down, restarts the rotation of circleBg with 1500 in place of the
        // initial 10000, and starts the icon flight 500 ms later. startTime is taken after
        // killBackgroundApps returns.
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One boost per screen: a second tap before the list goes away does nothing.
                boostButton.setOnClickListener(null);


                Animation flyAnimation = AnimationUtils.loadAnimation(BoostActivity.this, R.anim.wfsdk_move_bottom);
                flyAnimation.setInterpolator(new DecelerateInterpolator());
                flyAnimation.setFillAfter(true);

                boostListLayout.startAnimation(flyAnimation);
                AnimationListenerBase.rotate(circleBg, 1500);

                handler.sendEmptyMessageDelayed(2, 500);
                boostedCount = AppTrafficHelper.killBackgroundApps(getApplicationContext(), items);
                startTime = System.currentTimeMillis();
            }
        });

        ImageView closeIcon = findViewById(R.id.close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logLocation();
                finish();
            }
        });


        boostText.setText(R.string.wfsdk_boost_scan);
        boostRate.setText("");
        // Both circle layers spin during the scan. The end of showItems' slide-up animation stops
        // them.
        AnimationListenerBase.rotate(circleBg, 10000);
        AnimationListenerBase.rotate(circleFg, 1500);

        // Starts the scan by way of message 0.
        handler.sendEmptyMessageDelayed(0, 500);

        loadAd();


    }


    /**
     * Adds a new ImageView with the icon to app_layout and moves it from a random point toward the
     * parent's centre. Along the way it shrinks to a tenth of its size and fades in, then out.
     */
    private void flyAppIcon(Drawable icon) {
        final ImageView iconView = new ImageView(getApplicationContext());
        iconView.setImageDrawable(icon);
        ViewGroup root = findViewById(R.id.app_layout);
        root.addView(iconView);

        AnimationSet animSet = new AnimationSet(true);

        {
            // The icon fades in over the first 300 ms. The second alpha then fades it out over 900
            // ms from 300 ms on, so both alphas finish together with the 1200 ms move.
            AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
            alphaAnim.setDuration(300);
            animSet.addAnimation(alphaAnim);
        }

        {
            AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
            alphaAnim.setDuration(300 * 3);
            alphaAnim.setStartOffset(300);
            animSet.addAnimation(alphaAnim);
        }

        Random random = new Random();
        Float x = random.nextFloat();
        Float y = random.nextFloat();
        // keep start points out of the middle of the screen
        if (x > 0.16f && x < 0.83f && y > 0.16f && y < 0.83f) {

            // Only y is changed, which pushes the start point toward the top or bottom edge. For
            // example, 0.2 becomes 0.04, 0.4 becomes 0.07, 0.6 becomes 0.9 and 0.75 becomes 0.92.
            if (y < 0.33f) {
                y = y - 0.16f;
            } else if (y >= 0.33f && y <= 0.5f) {
                y = y - 0.33f;
            } else if (y > 0.5f && y < 0.67f) {
                y = 1f - (y - 0.5f);
            } else if (y >= 0.67f) {
                y = 1f - (y - 0.67f);
            }
        }


        // x and y are fractions of the parent's size, and the end point 0.5, 0.5 is the parent's
        // centre.
        TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, x,
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, y,
                Animation.RELATIVE_TO_PARENT, 0.5f);
        translateAnim.setDuration(400 * 3);
        animSet.addAnimation(translateAnim);

        ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f,
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);
        scaleAnim.setDuration(400 * 3);
        animSet.addAnimation(scaleAnim);

        animSet.setFillAfter(true);
        animSet.setAnimationListener(new AnimationListenerBase.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                // Each flown icon counts once. When the count reaches the current selection size,
                // the boosted result is scheduled 500 ms later.
                ++finishedCount;
                if (finishedCount >= countSelected()) {
                    handler.sendEmptyMessageDelayed(4, 500);
                }


            }
        });
        iconView.startAnimation(animSet);
    }

    /**
     * Reached when the loaded list is empty. Both circle layers fade out while the result icon
     * grows from nothing. boostedCount is zeroed so that transitionToResult skips the counter and
     * the rate dialog.
     */
    private void showPerfectResult() {
        boostText.setText(R.string.wfsdk_boost_perfect);
        boostedCount = 0;
        ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(circleBg, "alpha", 1, 0);
        ObjectAnimator fgAlphaAnim = ObjectAnimator.ofFloat(circleFg, "alpha", 1, 0);
        ObjectAnimator resSy = ObjectAnimator.ofFloat(boostRes, "scaleY", 0, 1);
        ObjectAnimator resSx = ObjectAnimator.ofFloat(boostRes, "scaleX", 0, 1);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(bgAlphaAnim).with(fgAlphaAnim).with(resSy).with(resSx);
        animSet.setDuration(500);
        animSet.start();


        handler.sendEmptyMessageDelayed(6, 500);
    }

    /**
     * Called once per load through message 1. It stores the list as the shared items that
     * countSelected and message 2 read.
     */
    private void showItems(List<AppEntry> items) {
        this.items = items;
        if (this.items.size() == 0) {
            // An empty list skips selection and shows the perfect result after 3 s.
            handler.sendEmptyMessageDelayed(5, 3000);
        } else {
            boostListLayout.setVisibility(View.VISIBLE);

            {
                // Prefixes the count to the title's current text; for example, 4 apps turn the
                // title into "4 " followed by the existing text.
                listTitle.setText(this.items.size() + " " + listTitle.getText());
            }

            listAdapter = new BoostListAdapter(this, this.items);
            boostList.setAdapter(listAdapter);

            boostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                    RelativeLayout row = (RelativeLayout) view;
                    // The checkbox is found by its tag, which must equal the
                    // wfsdk_net_speed_checkbox string. Its selected state is toggled and copied
                    // into the entry so that countSelected sees it.
                    View checkIv = row.findViewWithTag(row.getResources().getString(R.string.wfsdk_net_speed_checkbox));
                    checkIv.setSelected(!checkIv.isSelected());
                    BoostActivity.this.items.get(i).setChecked(checkIv.isSelected());
                    Logger.logDebug(" i: " + i);
                    // The boost button stays disabled while nothing is checked.
                    if (countSelected() == 0) {
                        boostButton.setEnabled(false);
                    } else {
                        boostButton.setEnabled(true);
                    }
                }
            });

            Animation moveTop = AnimationUtils.loadAnimation(this, R.anim.wfsdk_move_top);
            moveTop.setInterpolator(new DecelerateInterpolator());
            moveTop.setAnimationListener(new AnimationListenerBase.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    circleBg.clearAnimation();
                    circleFg.clearAnimation();
                    circleBg.setImageResource(R.drawable.wfsdk_boosting);
                    circleFg.setVisibility(View.GONE);
                    boostText.setText(R.string.boosting);
                }
            });

            // setAnimation is used here, not startAnimation, so the slide-up runs when the layout
            // is next drawn. When it ends, the scan spinners stop and the circle switches to the
            // boosting image.
            boostListLayout.setAnimation(moveTop);


        }
    }

    private void showBoostedResult() {
        long curTime = System.currentTimeMillis();
        // Holds back the result until at least 3 s after the boost tap by reposting message 4,
        // with a delay equal to the time already elapsed. For example, a first check at 1200 ms
        // retries at 2400 ms, then retries again at 4800 ms, where it passes.
        if ((curTime - startTime) < 3000) {
            handler.sendEmptyMessageDelayed(4, curTime - startTime);
        } else {


            boostText.setText(R.string.wfsdk_boost_res_text_boosted);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(circleBg, "alpha", 1, 0);
            ObjectAnimator resSy = ObjectAnimator.ofFloat(boostRes, "scaleY", 0, 1);
            ObjectAnimator resSx = ObjectAnimator.ofFloat(boostRes, "scaleX", 0, 1);
            AnimatorSet animSet = new AnimatorSet();
            animSet.play(alphaAnim).with(resSy).with(resSx);
            animSet.setDuration(500);
            animSet.start();

            handler.sendEmptyMessageDelayed(6, 500);
        }
    }

    /**
     * Stops the spin and, when apps were boosted, counts up the number. It then shrinks the circle
     * onto boost_base_img while the text slides beside it and the ad container fades in.
     */
    private void transitionToResult() {


        circleBg.clearAnimation();
        circleFg.clearAnimation();

        if (boostedCount > 0) {
            // Counts from 0 to boostedCount over 800 ms, showing each value with a percent sign.
            // The rate dialog is armed only on this path.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, boostedCount);
            valueAnimator.setDuration(800);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    boostRate.setText(value + "%");
                }
            });
            valueAnimator.start();

            CommonUtils.armRateDialog();
        }


        {
            // 圆-进入动画
            ImageView baseImage = findViewById(R.id.boost_base_img);
            baseImage.setPivotX(0.5f);
            baseImage.setPivotY(0.5f);

            int[] baseImagePosition = new int[2];
            int[] rootPosition = new int[2];
            baseImage.getLocationInWindow(baseImagePosition);           //获取在当前窗口内的绝对坐标
            // setPivotX and setPivotY take pixels, so 0.5 puts the pivot at the top-left corner.
            // Scaling therefore keeps that corner fixed, and the translation alone lines it up
            // with the base image.
            circleLayout.setPivotX(0.5f);
            circleLayout.setPivotY(0.5f);
            circleLayout.getLocationInWindow(rootPosition);


            // cx and cy are the base image's offset from circleLayout in window coordinates. They
            // must be computed before rootPosition is reused for textLayout below.
            float cy = baseImagePosition[1] - rootPosition[1];
            float cx = baseImagePosition[0] - rootPosition[0];

            textLayout.setPivotX(0);
            textLayout.setPivotY(0.5f);
            textLayout.getLocationInWindow(rootPosition);
            float ty = baseImagePosition[1] - rootPosition[1];
            // The text ends one base-image width to the right of the image, or two widths when the
            // counter is shown.
            float tx = baseImagePosition[0] - rootPosition[0] + baseImage.getWidth();
            if (boostedCount > 0) {
                tx = tx + baseImage.getWidth();
            }

            // The circle shrinks to the base image's size; for example, a 100 px image and a 400
            // px circle give a scale of 0.25.
            float scaleX = baseImage.getWidth() * 1f / circleLayout.getWidth();
            float scaleY = baseImage.getHeight() * 1f / circleLayout.getHeight();

            ObjectAnimator textYObjAnim = ObjectAnimator.ofFloat(textLayout, "translationY", 0, ty);
            ObjectAnimator textXObjAnim = ObjectAnimator.ofFloat(textLayout, "translationX", 0, tx);

            ObjectAnimator circleYObjAnim = ObjectAnimator.ofFloat(circleLayout, "translationY", 0, cy);
            ObjectAnimator circleXObjAnim = ObjectAnimator.ofFloat(circleLayout, "translationX", 0, cx);
            ObjectAnimator circleScaleY = ObjectAnimator.ofFloat(circleLayout, "scaleY", 1, scaleY);
            ObjectAnimator circleScaleX = ObjectAnimator.ofFloat(circleLayout, "scaleX", 1, scaleX);
            // The container's alpha steps through 0.1, 0.2, 0.3 and 0.4 before reaching 1 over the
            // 600 ms text animation.
            ObjectAnimator adFadeIn = ObjectAnimator.ofFloat(adContainer, "alpha", 0.1f, 0.2f, 0.3f, 0.4f, 1.0f);
            AnimatorSet circleAnimate = new AnimatorSet();
            circleAnimate.play(circleYObjAnim).with(circleXObjAnim).with(circleScaleY).with(circleScaleX);
            circleAnimate.setDuration(500);
            circleAnimate.start();

            AnimatorSet textAnimate = new AnimatorSet();
            textAnimate.play(textYObjAnim).with(textXObjAnim).with(adFadeIn);
            textAnimate.setDuration(600);
            textAnimate.start();


            // 圆-进入动画 结束

            AnimationListenerBase.slideIn(adContainer, ty);


            adContainer.setVisibility(View.VISIBLE);
            // Keeps focus from moving into the ad's child views.
            adContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        }


    }

    /**
     * Counts checked entries by scanning all of items, so it needs showItems to have set items
     * first.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isChecked()) {
                count++;
            }
        }

        return count;
    }

    private void loadAd() {


        adContainer = findViewById(R.id.ad_container);

        Random random = new Random();

        // One start in five shows the AdBannerView in ad_container_ralredex. The others load a
        // native express ad, 350 dp high, into ad_container_admob.
        if (random.nextInt(5) == 0) {

            adView = new AdBannerView(this, "native_boost_success");
            findViewById(R.id.ad_container_ralredex).setVisibility(View.VISIBLE);
            ViewGroup adRalredex = findViewById(R.id.ad_container_ralredex);
            adRalredex.addView(adView);
        } else {
            {
                NativeExpressAdView adView = new NativeExpressAdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                // A width of -1 equals AdSize.FULL_WIDTH.
                AdSize adSize = new AdSize(-1, 350);
                adView.setAdSize(adSize);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                ViewGroup adAdMob = findViewById(R.id.ad_container_admob);
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 350.0f));
                adAdMob.addView(adView, adParams);
            }
        }


    }

    @Override
    public void onDestroy() {
        // The adView field is set only when loadAd took the AdBannerView branch.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
