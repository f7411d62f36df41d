/*
 * Runs a fixed chain of network checks on one screen: connection, encryption, DNS, the ssl and arp
 * rows, then download speed. Each check fades in a row with a spinning loader and then marks it
 * passed or failed. Every step goes through one Handler. A step starts a NetworkTester call, the
 * matching callback posts a result message, and the result method updates the row, shifts earlier
 * rows down and posts the next step. The fields allPassed, dnsSecure and resultType collect the
 * outcomes for the final screen, which message 14 builds. A failed connection skips every later
 * step and goes straight to the final animation.
 */
package com.melnovio.netmaster.app.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.adapter.NetworkCheckAdapter;
import com.melnovio.netmaster.base.BaseActivity;
import com.melnovio.netmaster.util.AnimationListenerBase;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.netmaster.util.NetworkTester;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.NetworkStateListener;
import com.melnovio.speedwifilibrary.api.ResultCallback;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkCheckActivity extends BaseActivity implements NetworkTester.SpeedTestCallback, NetworkTester.ConnectionCallback, NetworkTester.NetworkCheckCallback, NetworkStateListener {
    /**
     * Text color given to a row's tag label when its check passes.
     */
    private static final int colorWhite = Color.WHITE;

    private ImageView uploadStatus;
    private FrameLayout bottomContainer;
    private LinearLayout bottomConnectedLayout;
    private ImageView bottomConnectedLoading;
    private ImageView bottomConnectedStatus;
    private TextView bottomConnectedText;
    private LinearLayout bottomSecurityLayout;
    private ImageView bottomSecurityLoading;
    private ImageView bottomSecurityStatus;
    private TextView bottomSecurityText;
    private LinearLayout bottomSpeedLayout;
    private ImageView bottomSpeedLoading;
    private ImageView bottomSpeedStatus;
    private TextView bottomSpeedText;

    /**
     * Outcome of the DNS step. onCreate sets it to false, so it stays false if that step never
     * reports. It decides both the security summary in onArpResult and the text in showResultPage.
     */
    private boolean dnsSecure;
    /**
     * Connection code from onConnectionChanged. A value of 1 lets the checks continue, and
     * showResultPage shows its own text for 2 and for 3.
     */
    private int resultType;

    /**
     * Filled by the speed-test config callback and read only in showResultPage. If the callback
     * has not arrived by then, no list is shown.
     */
    JSONArray adList;

    private RelativeLayout topLayout;
    private ImageView topBackground;
    private ImageView topForeground;
    private RelativeLayout middleLayout;
    private LinearLayout internetLayout;
    private ImageView internetLoading;
    private ImageView internetStatus;
    private LinearLayout encryptedLayout;
    private ImageView encryptedLoading;
    private ImageView encryptedStatus;
    private LinearLayout dnsLayout;
    private ImageView dnsLoading;
    private ImageView dnsStatus;
    private LinearLayout sslLayout;
    private ImageView sslLoading;
    private ImageView sslStatus;
    private LinearLayout arpLayout;
    private ImageView arpLoading;
    private ImageView arpStatus;
    private LinearLayout downloadLayout;
    private ImageView downloadLoading;
    private ImageView downloadStatus;
    private LinearLayout uploadLayout;
    private ImageView uploadLoading;

    /**
     * Starts true and is cleared by any failing row. showFinalAnimation reads it to switch the
     * finish icon to the warning image.
     */
    private boolean allPassed = true;

    // Runs the check steps one after another; each result posts the next step.
    private Handler handler = new Handler() {
        // Messages are handled on the thread whose looper the Handler was created with, so
        // callbacks from NetworkTester can post results here and the view updates still run on
        // that thread. Delayed messages can arrive after the activity has started finishing, so
        // the isFinishing check drops them.
        @Override
        public void handleMessage(Message msg) {
            Logger.logDebug("msg.what: " + msg.what + ", msg.obj: " + msg.obj);
            if (isFinishing()) {
                Logger.logDebug("finished...");
                return;
            }
            // Even numbers from 0 to 10 start a check and the odd number that follows shows its
            // result. 15 is a speed progress update, 14 builds the result page, and any other code
            // goes to the default Handler behavior.
            switch (msg.what) {
                case 14:
                    showResultPage();
                    break;
                case 0:
                    // Starts the header animations with durations of 1500 and 10000 ms. It then
                    // shows the first row and the bottom connected loader, and registers for
                    // connectivity. The answer returns as message 1 through onConnectionChanged.
                    AnimationListenerBase.startAnimation(topForeground, 1500);
                    AnimationListenerBase.startAnimation(topBackground, 10000);
                    animateLoading(internetLoading);
                    fadeIn(internetLayout);
                    animateLoading(bottomConnectedLoading);
                    NetworkTester.listenConnectivity(NetWorkCheckActivity.this, NetWorkCheckActivity.this);
                    break;
                case 1:
                    showConnectionResult((int)msg.obj);
                    break;
                case 2:
                    animateLoading(encryptedLoading);
                    fadeIn(encryptedLayout);
                    animateLoading(bottomSecurityLoading);
                    // isCurrentApAllowed is evaluated now, while the message is built. Its boolean
                    // is delivered 800 ms later as message 3, so the spinner turns for at least
                    // that long.
                    handler.sendMessageDelayed(Message.obtain(handler, 3, NetworkTester.isCurrentApAllowed()), 800L);
                    break;
                case 3:
                    onEncryptionResult((boolean)msg.obj);
                    break;
                case 4:
                    animateLoading(dnsLoading);
                    fadeIn(dnsLayout);
                    // The answer returns through onDnsChecked as message 5.
                    NetworkTester.checkDns(NetWorkCheckActivity.this, NetWorkCheckActivity.this);
                    break;
                case 5:
                    onDnsResult((boolean)msg.obj);
                    break;
                case 6:
                    animateLoading(sslLoading);
                    fadeIn(sslLayout);
                    // The result expected for this row is message 7, which onNetworkOk posts.
                    NetworkTester.reportNetworkOk(NetWorkCheckActivity.this);
                    break;
                case 7:
                    onSslResult((boolean)msg.obj);
                    break;
                case 8:
                    animateLoading(arpLoading);
                    fadeIn(arpLayout);
                    // The result expected for this row is message 9, which onNetworkBad posts.
                    NetworkTester.reportNetworkBad(NetWorkCheckActivity.this);
                    break;
                case 9:
                    onArpResult((boolean)msg.obj);
                    break;
                case 10:
                    animateLoading(downloadLoading);
                    fadeIn(downloadLayout);
                    animateLoading(bottomSpeedLoading);
                    // Progress arrives as message 15 and the final rate as message 11, through the
                    // SpeedTestCallback methods below.
                    NetworkTester.testDownloadSpeed(NetWorkCheckActivity.this);
                    break;
                case 11:
                    onDownloadResult((Long) msg.obj);
                    break;
                case 15:
                    // Progress only refreshes the bottom speed text. It never advances the chain.
                    showSpeed((Long) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public NetWorkCheckActivity() {
        super(R.layout.wfsdk_activity_network_check);
    }

    /**
     * Stops both connection loaders and reveals the bottom connected label and icon. It then
     * either continues the chain or ends it, depending on the code.
     */
    private void showConnectionResult(int result) {
        resultType = result;
        internetLoading.clearAnimation();
        internetLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) internetLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        bottomConnectedLoading.clearAnimation();
        bottomConnectedLoading.setVisibility(View.INVISIBLE);
        bottomConnectedText.setAlpha(1f);
        bottomConnectedStatus.setAlpha(1f);

        // Only code 1 continues. It requests the speed config and ads, moves the internet row
        // down, draws the left dots and posts step 2 after 500 ms.
        if (result == 1) {
            requestSpeedConfig();
            tvTag.setTextColor(colorWhite);
            internetStatus.setImageResource(R.drawable.wfsdk_finish);
            internetLayout.clearAnimation();
            moveDown(internetLayout);
            showLeftCircles();
            handler.sendEmptyMessageDelayed(2, 500);
        } else {
            internetStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            // bottom
            bottomConnectedText.setText(R.string.wfsdk_network_disconnect);
            // Same text color as the other failure branches in this class.
            bottomConnectedText.setTextColor(-6592);
            // The fail badge is added to the parent of the status icon, so it is layered in the
            // same RelativeLayout as that icon.
            ImageView failBadge = new ImageView(this);
            failBadge.setImageResource(R.drawable.network_res_fail);
            ((RelativeLayout)bottomConnectedStatus.getParent()).addView(failBadge);
            allPassed = false;
            // No further steps are posted here, so the final animation and the result page follow
            // directly after a failed connection.
            showFinalAnimation();
        }
    }

    private void fadeOut(View view) {
        animateAlpha(view, false, 0);
    }

    private void fadeInDelayed(View view, int delay) {
        animateAlpha(view, true, delay);
    }

    /**
     * Both directions run for 500 ms. The delay only postpones the start, and the view's alpha
     * jumps to the start value when the animation begins.
     */
    private void animateAlpha(View view, boolean fadeIn, int delay) {
        ObjectAnimator animator;
        if (fadeIn) {
            animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0f, 1f}).setDuration(500);
        } else {
            animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1f, 0f}).setDuration(500);
        }
        animator.setStartDelay(delay);
        animator.start();
    }

    /**
     * Adds 40 dp to the translation the view has when called, so repeated calls stack. The
     * internet row is moved four times in total (at connection, encryption, DNS and ssl), ending
     * 160 dp below its start.
     */
    private void moveDown(Object target) {
        float y = ((View)target).getTranslationY();
        float delta = CommonUtils.dpToPx(this, 40.0f);
        ObjectAnimator.ofFloat(target, "translationY", new float[]{y, y+delta}).setDuration(800).start();
    }

    private void fadeIn(View view) {
        animateAlpha(view, true, 0);
    }

    /**
     * formatFileSize turns the byte count into a readable size and "/s" is appended. A zero rate
     * is also drawn in the failure color.
     */
    private void showSpeed(long bytes) {
        bottomSpeedText.setText(Formatter.formatFileSize(getApplicationContext(), bytes) + "/s");
        bottomSpeedText.setAlpha(1f);
        if (bytes == 0) {
            bottomSpeedText.setTextColor(-6592);
        }
    }

    private void animateLoading(View view) {
        AnimationListenerBase.startAnimation(view, 900);
    }

    /**
     * A positive final rate counts as passed and marks the current access point as verified. Zero
     * or a negative value fails the row and adds the fail badge to the bottom speed icon. In both
     * cases the last rate is shown and the final animation starts, because this is the last check
     * in the chain.
     */
    private void onDownloadResult(long bytes) {
        downloadLoading.clearAnimation();
        downloadLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) downloadLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        bottomSpeedLoading.clearAnimation();
        bottomSpeedLoading.setVisibility(View.INVISIBLE);
        bottomSpeedStatus.setAlpha(1f);

        if (bytes > 0) {
            updateAccessPoint();
            downloadStatus.setImageResource(R.drawable.wfsdk_finish);
            tvTag.setTextColor(colorWhite);
        } else {
            downloadStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            ImageView failBadge = new ImageView(this);
            failBadge.setImageResource(R.drawable.network_res_fail);
            ((RelativeLayout)bottomSpeedStatus.getParent()).addView(failBadge);
            allPassed = false;
        }

        showSpeed(bytes);
        showFinalAnimation();
    }

    /**
     * Failing does not stop the chain. Every path shifts the two visible rows and posts step 4
     * after 500 ms.
     */
    private void onEncryptionResult(boolean result) {
        encryptedLoading.clearAnimation();
        encryptedLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) encryptedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        if (result) {
            encryptedStatus.setImageResource(R.drawable.wfsdk_finish);
            tvTag.setTextColor(colorWhite);
        } else {
            encryptedStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            allPassed = false;
        }

        moveDown(internetLayout);
        moveDown(encryptedLayout);
        handler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * The result is also stored in dnsSecure, which is read later by the security summary and the
     * result text.
     */
    private void onDnsResult(boolean result) {
        dnsSecure = result;
        dnsLoading.clearAnimation();
        dnsLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) dnsLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        if (result) {
            dnsStatus.setImageResource(R.drawable.wfsdk_finish);
            tvTag.setTextColor(colorWhite);
        } else {
            dnsStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            allPassed = false;
        }

        moveDown(internetLayout);
        moveDown(encryptedLayout);
        moveDown(dnsLayout);
        handler.sendEmptyMessageDelayed(6, 500);
    }

    private void onSslResult(boolean result) {
        sslLoading.clearAnimation();
        sslLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) sslLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        if (result) {
            sslStatus.setImageResource(R.drawable.wfsdk_finish);
            tvTag.setTextColor(colorWhite);
        } else {
            sslStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            allPassed = false;
        }

        // The oldest row fades out while the rows below it keep moving down, so the list scrolls
        // downward as new rows appear.
        fadeOut(internetLayout);

        moveDown(internetLayout);
        moveDown(encryptedLayout);
        moveDown(dnsLayout);
        moveDown(sslLayout);
        handler.sendEmptyMessageDelayed(8, 500);
    }

    /**
     * Finishes the arp row and also closes the bottom security indicator, which has been loading
     * since step 2.
     */
    private void onArpResult(boolean result) {
        arpLoading.clearAnimation();
        arpLoading.setVisibility(View.INVISIBLE);
        bottomSecurityLoading.clearAnimation();
        bottomSecurityLoading.setVisibility(View.INVISIBLE);
        TextView tvTag = (TextView) arpLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));

        if (result) {
            arpStatus.setImageResource(R.drawable.wfsdk_finish);
            tvTag.setTextColor(colorWhite);
        } else {
            arpStatus.setImageResource(R.drawable.wfsdk_ic_failed);
            allPassed = false;
        }

        // now, determine the security result
        bottomSecurityStatus.setAlpha(1f);
        bottomSecurityText.setAlpha(1f);
        // The allowed check is queried again here rather than reusing the value from step 3. The
        // summary is safe only when that check, dnsSecure and this row's result are all true.
        if (NetworkTester.isCurrentApAllowed() && dnsSecure && result) {
            bottomSecurityText.setText(R.string.wfsdk_network_security_res_safe);
        } else {
            bottomSecurityText.setText(R.string.wfsdk_network_security_res_unsafe);
            bottomSecurityText.setTextColor(-6592);
            ImageView failBadge = new ImageView(this);
            failBadge.setImageResource(R.drawable.network_res_fail);
            ((RelativeLayout)bottomSecurityStatus.getParent()).addView(failBadge);
        }

        // Same scrolling pattern as in onSslResult: the encryption row fades out and the rest move
        // down before step 10 is posted.
        fadeOut(encryptedLayout);
        moveDown(encryptedLayout);
        moveDown(dnsLayout);
        moveDown(sslLayout);
        moveDown(arpLayout);
        handler.sendEmptyMessageDelayed(10, 500);

        showRightCircles();
    }

    /**
     * Must run before message 0 is handled, because every step reads these fields. onCreate calls
     * it first for that reason.
     */
    private void initViews() {
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topLayout = findViewById(R.id.wfsdk_network_top);
        topBackground = findViewById(R.id.wfsdk_network_top_bg);
        topForeground = findViewById(R.id.wfsdk_network_top_fg);
        middleLayout = findViewById(R.id.wfsdk_network_middle);
        internetLayout = findViewById(R.id.wfsdk_network_internet_connection);
        // Each row layout holds its status icon, loader and label under the same shared tag
        // strings, so views are looked up by tag inside each row.
        internetStatus = (ImageView) internetLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        internetLoading = (ImageView) internetLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        encryptedLayout = findViewById(R.id.wfsdk_network_wifi_encrypted);
        encryptedStatus = (ImageView) encryptedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        encryptedLoading = (ImageView) encryptedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        dnsLayout = findViewById(R.id.wfsdk_network_dns_security);
        dnsStatus = (ImageView) dnsLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        dnsLoading = (ImageView) dnsLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        sslLayout = findViewById(R.id.wfsdk_network_ssl_security);
        sslStatus = (ImageView) sslLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        sslLoading = (ImageView) sslLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        arpLayout = findViewById(R.id.wfsdk_network_arp_security);
        arpStatus = (ImageView) arpLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        arpLoading = (ImageView) arpLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        downloadLayout = findViewById(R.id.wfsdk_network_download_test);
        downloadStatus = (ImageView) downloadLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        downloadLoading = (ImageView) downloadLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        uploadLayout = findViewById(R.id.wfsdk_network_upload_test);
        uploadStatus = (ImageView) uploadLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        uploadLoading = (ImageView) uploadLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));

        bottomContainer = findViewById(R.id.wfsdk_network_bottom);
        bottomConnectedLayout = findViewById(R.id.wfsdk_network_bottom_connected);
        bottomConnectedLoading = (ImageView) bottomConnectedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        bottomConnectedStatus = (ImageView) bottomConnectedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        bottomConnectedText = (TextView) bottomConnectedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));
        bottomSecurityLayout = findViewById(R.id.wfsdk_network_bottom_security);
        bottomSecurityLoading = (ImageView) bottomSecurityLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        bottomSecurityStatus = (ImageView) bottomSecurityLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        bottomSecurityText = (TextView) bottomSecurityLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));
        bottomSpeedLayout = findViewById(R.id.wfsdk_network_bottom_speed);
        bottomSpeedLoading = (ImageView) bottomSpeedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_loading));
        bottomSpeedStatus = (ImageView) bottomSpeedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_status));
        bottomSpeedText = (TextView) bottomSpeedLayout.findViewWithTag(getString(R.string.wfsdk_network_tag_text));
    }

    /**
     * Marks the current access point as verified and saves it through the access-point manager. If
     * there is no current access point, an analytics event is reported instead.
     */
    private void updateAccessPoint() {
        AccessPointInfo apInfo = SpeedWiFiAccessPointManager.getInstance().getCurrentAccessPoint();
        if (apInfo != null) {
            apInfo.setVerified(true);
            SpeedWiFiAccessPointManager.getInstance().saveAccessPoint(this, apInfo);
        } else {
            AnalyticsManager.getInstance().reportEvent("exception", "update null MapAPInfo");
        }
    }

    /**
     * Fades out the spinning header images and scales the finish icon from 0 to full size over 500
     * ms. Message 14 is posted after the same 500 ms, so the result page starts as this animation
     * ends.
     */
    private void showFinalAnimation() {
        topForeground.clearAnimation();
        topBackground.clearAnimation();
        ImageView topFinish = findViewById(R.id.wfsdk_network_top_finish);
        if (!allPassed) {
            topFinish.setImageResource(R.drawable.warn_white_big);
        }
        ObjectAnimator alphaOutTopBg = ObjectAnimator.ofFloat(topBackground, "alpha", new float[]{1f, 0f});
        ObjectAnimator alphaOutTopFg = ObjectAnimator.ofFloat(topForeground, "alpha", new float[]{1f, 0f});
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(topFinish, "scaleY", new float[]{0f, 1f});
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(topFinish, "scaleX", new float[]{0f, 1f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaOutTopBg).with(alphaOutTopFg).with(scaleYUp).with(scaleXUp);
        animatorSet.setDuration(500);
        animatorSet.start();
        handler.sendEmptyMessageDelayed(14, 500);
    }

    private void showResultPage() {
        CommonUtils.armRateDialog();
        ImageView resBase = findViewById(R.id.wfsdk_network_res_base);
        // Pivot values are in pixels, so 0.5 puts the pivot at the top-left corner. Scaling then
        // shrinks toward the same corner that the translation below moves onto the result base.
        resBase.setPivotX(0.5f);
        resBase.setPivotY(0.5f);

        int[] resLoc = new int[2];
        resBase.getLocationInWindow(resLoc);
        int[] bottomLoc = new int[2];
        bottomContainer.getLocationInWindow(bottomLoc);

        topLayout.setPivotX(0.5f);
        topLayout.setPivotY(0.5f);
        int[] topLoc = new int[2];
        topLayout.getLocationInWindow(topLoc);

        // Moves the bottom container from its own top to the result base's top plus twice the
        // base's height. For example, a base at y=300 with height 100 and a container at y=1200
        // gives 300-1200+200 = -700, which is 700 px upward.
        int bottomTranslations = resLoc[1] - bottomLoc[1] + resBase.getHeight() * 2;
        ObjectAnimator middleAlphaOut = ObjectAnimator.ofFloat(middleLayout, "alpha", new float[]{1f, 0f});
        ObjectAnimator bottomAnimY = ObjectAnimator.ofFloat(bottomContainer, "translationY", new float[]{0f, bottomTranslations});

        float translationY = resLoc[1] - topLoc[1];
        float translationX = resLoc[0] - topLoc[0];
        // The header scales to the result base's size. A 200 px wide base and an 800 px wide
        // header give scaleX 0.25.
        float scaleX = resBase.getWidth() * 1.0f / topLayout.getWidth();
        float scaleY = resBase.getHeight() * 1.0f / topLayout.getHeight();
        ObjectAnimator topAnimY = ObjectAnimator.ofFloat(topLayout, "translationY", new float[]{0f, translationY});
        ObjectAnimator topAnimX = ObjectAnimator.ofFloat(topLayout, "translationX", new float[]{0f, translationX});
        ObjectAnimator topAnimScaleY = ObjectAnimator.ofFloat(topLayout, "scaleY", new float[]{1f, scaleY});
        ObjectAnimator topAnimScaleX = ObjectAnimator.ofFloat(topLayout, "scaleX", new float[]{1f, scaleX});

        TextView finishText = findViewById(R.id.wfsdk_network_res_text);
        // Code 2 shows the no-network text and makes it open WFActivity with the CONNECT action,
        // then close this screen. Code 3 shows the invalid-network text. Any other code shows the
        // unsafe or finished text, depending on dnsSecure.
        if (resultType == 2) {
            finishText.setText(R.string.no_network);
            finishText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(NetWorkCheckActivity.this, WFActivity.class).setAction("CONNECT"));
                    finish();
                }
            });
        } else if (resultType == 3) {
            finishText.setText(R.string.invalid_network);
        } else {
            if (!dnsSecure) {
                finishText.setText(R.string.unsafe_network);
            } else {
                finishText.setText(R.string.network_check_finish);
            }
        }
        ObjectAnimator finishTextAnimator = ObjectAnimator.ofFloat(finishText, "alpha", new float[]{0f, 1f});
        ListView adListView = findViewById(R.id.wfsdk_network_ad_list);
        if (adList != null && adList.length() > 0) {
            NetworkCheckAdapter adapter = new NetworkCheckAdapter(this, adList);
            adListView.setAdapter(adapter);
            ViewGroup.LayoutParams params = adListView.getLayoutParams();
            // Measures the first row with an unspecified size and multiplies by the entry count. A
            // 120 px row with three entries gives a 360 px list, so every row gets the first row's
            // height.
            View item = adapter.getView(0, null, adListView);
            item.measure(0, 0);
            params.height = item.getMeasuredHeight() * adList.length();
            adListView.setLayoutParams(params);
        }
        View ad = findViewById(R.id.wfsdk_network_ad);
        ad.setAlpha(1f);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        // The ad panel fills the space below the moved bottom container. A 1920 px decor with the
        // container's bottom at 1500 and -700 translation gives 1920-800 = 1120 px.
        lp.height = getWindow().getDecorView().getMeasuredHeight() - (bottomContainer.getBottom() + bottomTranslations);
        ad.setLayoutParams(lp);
        // Slides the panel from the bottom edge of the window up to just under the bottom
        // container's new position, together with the other animations.
        ObjectAnimator adAnimator = ObjectAnimator.ofFloat(ad, "translationY", new float[]{getWindow().getDecorView().getMeasuredHeight(), bottomTranslations + bottomContainer.getBottom()});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(middleAlphaOut).with(bottomAnimY).with(topAnimY).with(topAnimX).with(topAnimScaleY).with(topAnimScaleX).with(finishTextAnimator).with(adAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    /**
     * Spans the gap between the connected and security icons, using the security icon's width as
     * the icon size. With the connected icon at x=100, the security icon at x=500 and a width of
     * 80, the dots are 320 wide and start at x=180.
     */
    private void showLeftCircles() {
        LinearLayout circle = findViewById(R.id.wfsdk_network_circle_l);
        circle.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = circle.getLayoutParams();
        int[] startLoc = new int[2];
        bottomSecurityStatus.getLocationInWindow(startLoc);

        int[] endLoc = new int[2];
        bottomConnectedStatus.getLocationInWindow(endLoc);
        lp.width = startLoc[0] - endLoc[0] - bottomSecurityStatus.getWidth();
        circle.setLayoutParams(lp);
        circle.setX(endLoc[0] + bottomSecurityStatus.getWidth());

        // Every dot gets the same 100 ms delay, so they all fade in together.
        for (int i = 0; i < circle.getChildCount(); i++) {
            fadeInDelayed(circle.getChildAt(i), 100);
        }
    }

    /**
     * Same layout as the left dots, between the security and speed icons. With the security icon
     * at x=500, the speed icon at x=900 and a width of 80, the dots are 320 wide and start at
     * x=580.
     */
    private void showRightCircles() {
        LinearLayout circle = findViewById(R.id.wfsdk_network_circle_r);
        circle.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = circle.getLayoutParams();
        int[] startLoc = new int[2];
        bottomSecurityStatus.getLocationInWindow(startLoc);

        int[] endLoc = new int[2];
        bottomSpeedStatus.getLocationInWindow(endLoc);
        lp.width = endLoc[0] - startLoc[0] - bottomSecurityStatus.getWidth();
        circle.setLayoutParams(lp);
        circle.setX(startLoc[0] + bottomSecurityStatus.getWidth());
        for (int i = 0; i < circle.getChildCount(); i++) {
            fadeInDelayed(circle.getChildAt(i), 100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String from = getIntent().getAction();
        Logger.logDebug("from: " + from);
        AnalyticsManager.getInstance().reportEvent("start", from);
        SpeedWiFiManager.registerListener(this);
        dnsSecure = false;
        initViews();
        // Message 0 is queued rather than run inline, so the first step runs after onCreate
        // returns.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the SpeedWiFiManager listener is removed here. Pending handler messages are dropped
        // by the isFinishing check instead.
        SpeedWiFiManager.unregisterListener(this);
    }

    /**
     * The state-listener callbacks do nothing to the check flow. Only onWifiDisabled reports an
     * analytics error.
     */
    @Override
    public void onWifiEnabled() {

    }

    @Override
    public void onWifiDisabled() {
        AnalyticsManager.getInstance().reportError("NetworkCheck", "onWiFiDisConnected");
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onNetworkLost() {}

    /**
     * Starts the ad load and fetches the speed-test config. On success, adList gets each "gp"
     * entry whose "pkg" is not both installed and enabled. On failure, an error is reported and
     * adList is left unchanged.
     */
    private void requestSpeedConfig() {
        loadAd();
        SpeedWiFiManager.requireSpeedTestConfig(new ResultCallback() {
            @Override
            public void onResult(String result, boolean success) {
                if (!success) {
                    AnalyticsManager.getInstance().reportError("NetWorkCheck", "requireSpeedTestConfig fail");
                    Logger.logError("requireSpeedTestConfig failed!");
                } else {
                    try {
                        JSONObject config = new JSONObject(result);
                        JSONArray gpArr = config.getJSONArray("gp");
                        adList = new JSONArray();
                        if (gpArr != null) {
                            for (int i = 0; i < gpArr.length(); i++) {
                                JSONObject app = gpArr.getJSONObject(i);
                                String pkg = app.getString("pkg");
                                boolean installed = CommonUtils.isPackageInstalledAndEnabled(NetWorkCheckActivity.this, pkg);
                                if (!installed) {
                                    adList.put(gpArr.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing "gp" array or "pkg" field throws JSONException from org.json
                        // and lands here. Entries added before the bad one stay in adList.
                        AnalyticsManager.getInstance().reportError("NetWorkCheck", "requireSpeedTestConfig response parse fail: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the native ad view with a default request. It is called only once the connection check
     * has passed.
     */
    private void loadAd() {
        NativeExpressAdView adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    public void onStateChanged(NetworkInfo.DetailedState state) {

    }

    @Override
    public void onDnsChecked(boolean result) {
        // Like the other result callbacks, the result is delayed 800 ms so the row's loader keeps
        // turning before it updates.
        handler.sendMessageDelayed(Message.obtain(handler, 5, result), 800L);
    }

    @Override
    public void onConnectionChanged(boolean init, int result) {
        // The init flag is ignored. Every connection report is posted at once as message 1.
        handler.sendMessage(Message.obtain(handler, 1, result));
    }

    @Override
    public void onSpeedTestProgress(long bytesPerSec) {
        // Progress is posted without delay, so the speed text follows the test live.
        handler.sendMessage(handler.obtainMessage(15, bytesPerSec));
    }

    @Override
    public void onSpeedTestFinished(long bytesPerSec) {
        // The final rate ends the chain through message 11.
        handler.sendMessage(handler.obtainMessage(11, bytesPerSec));
    }

    @Override
    public void onNetworkOk(boolean result) {
        // Feeds the ssl row through message 7.
        handler.sendMessageDelayed(Message.obtain(handler, 7, result), 800L);
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onNetworkBad(boolean result) {
        // Feeds the arp row through message 9.
        handler.sendMessageDelayed(Message.obtain(handler, 9, result), 800L);
    }

    @Override
    public void onScanFinished() {

    }

    @Override
    public void onMobileDataChanged(boolean enabled) {

    }
}
