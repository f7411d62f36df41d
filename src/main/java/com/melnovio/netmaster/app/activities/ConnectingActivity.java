/*
 * Runs a Wi-Fi connection attempt for the access point passed in the launch intent, showing
 * progress as four step rows and two spinning rings, then a success or failure screen. onCreate
 * reads the access point, registers this activity as a WifiEventListener and starts the connect.
 * The step callbacks post row statuses to a Handler through sendStatus and remember the row in
 * progress in currentStatusView. An online success, or a failure of type NET_WORK_ERROR, posts a
 * delayed success message; any other failure posts the failure message, and handleMessage swaps
 * the progress container for the matching result screen with its prompts. The ad load starts with
 * the internet check, and the ad is shown by whichever comes second: the ad callback or the
 * success screen.
 */
package com.melnovio.netmaster.app.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.ads.AdBannerView;
import com.melnovio.netmaster.app.dialog.DialogManager;
import com.melnovio.netmaster.app.dialog.ManagedDialog;
import com.melnovio.netmaster.app.dialog.PasswordDialog;
import com.melnovio.netmaster.app.dialog.RemarkDialog;
import com.melnovio.netmaster.app.service.WifiFreeAPNotificationService;
import com.melnovio.netmaster.app.widget.WifiConnectStatusChangeView;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.base.BaseActivity;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.ConnectErrorType;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.melnovio.speedwifilibrary.api.WifiEventListener;

public class ConnectingActivity
    extends BaseActivity
    implements WifiEventListener {

  /**
   * Read from the launch intent; when it is absent, onCreate finishes at once. The success prompts
   * and failure prompts use its SSID, BSSID and remark.
   */
  private AccessPointInfo accessPointInfo;

  private View closeView;
  private TextView processText;
  private WifiConnectStatusChangeView buildConnectView;
  private WifiConnectStatusChangeView verifyIdentityView;
  private WifiConnectStatusChangeView assignIpView;
  private WifiConnectStatusChangeView checkNetworkView;
  /**
   * Row that onFailure marks failed (3) and an online onSuccess marks done (2). Each step callback
   * updates it; it stays null until the first one runs, and handleMessage ignores a null view.
   */
  private WifiConnectStatusChangeView currentStatusView;

  /**
   * This and SHOW_SUCCESS_VIEW / SHOW_FAILED_VIEW are the msg.what codes that handleMessage
   * switches on, so the three values must stay distinct.
   */
  private final int MSG_UPDATE_STATUS = 0;

  /**
   * The front ring turns once every 1.5 s and the back ring once every 10 s. Both result screens
   * cancel both rings before hiding the progress container.
   */
  private RotateAnimation frontAnimation;
  private RotateAnimation backAnimation;
  private final int SHOW_SUCCESS_VIEW = 1;
  private final int SHOW_FAILED_VIEW = 2;

  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread that
   * constructs the activity. Every view change made in response to a listener callback runs
   * through it.
   */
  private Handler handler;

  /**
   * Picks which password prompt the failure screen offers. It is set to MODE_PASSWORD_AGAIN only
   * when the access point's state is exactly 4.
   */
  private final int MODE_PASSWORD = 0;
  private final int MODE_PASSWORD_AGAIN = 1;

  /**
   * Total number of attempts reported by onConnectStarted; onAttemptStarted divides by it to get
   * the percentage.
   */
  private int stepCount = 0;
  private int passwordStage = MODE_PASSWORD;

  private AdBannerView adView;

  /**
   * Set only by onAdLoaded and cleared in onCreate. The success case reads it to decide whether to
   * reveal an ad that is already loaded.
   */
  private boolean adLoaded = false;
  /**
   * Comes from the launch intent extra. It is forwarded to SpeedWiFiManager.connect and also gates
   * the remark prompt on success.
   */
  private boolean shareApEnabled = false;
  /**
   * Set when a failure has type NET_WORK_ERROR. The success screen then shows the "not stable"
   * text and a network check button, and skips the rating and remark prompts.
   */
  private boolean connectionUnstable = false;

  public ConnectingActivity() {
    super(R.layout.wfsdk_activity_wifi_connecting);

    handler = new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        switch (msg.what) {

          case MSG_UPDATE_STATUS: {
            // arg1 carries the status code and obj carries the row, as packed by sendStatus.
            WifiConnectStatusChangeView statusView = (WifiConnectStatusChangeView) msg.obj;
            if (statusView != null) {
              statusView.setStatus(msg.arg1);
            }
            break;
          }

          case SHOW_SUCCESS_VIEW:
            backAnimation.cancel();
            frontAnimation.cancel();
            findViewById(R.id.wifi_connect_container).setVisibility(View.GONE);
            findViewById(R.id.wifi_success_container).setVisibility(View.VISIBLE);
            // A connection that was reached but is unstable ends here, through onFailure, not
            // through onSuccess.
            if (connectionUnstable) {
              ((TextView) findViewById(R.id.wifi_success_result)).setText(R.string.wifi_connect_success_not_stable);
              findViewById(R.id.check_container).setVisibility(View.VISIBLE);

              Animation checkShowAnimation = AnimationUtils.loadAnimation(ConnectingActivity.this,
                  R.anim.wfsdk_move_top);
              checkShowAnimation.setInterpolator(new DecelerateInterpolator());
              findViewById(R.id.check_container).setAnimation(checkShowAnimation);

              // The check button opens NetWorkCheckActivity only while Wi-Fi is still connected.
              // Otherwise it shows a toast and this screen stays open.
              findViewById(R.id.check_container).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  if (!SpeedWiFiManager.isWifiConnected()) {
                    Toast.makeText(ConnectingActivity.this, R.string.wifi_network_error, Toast.LENGTH_SHORT).show();
                  } else {
                    startActivity(new Intent(ConnectingActivity.this, NetWorkCheckActivity.class)
                        .setAction("ConnectingActivity"));
                    finish();
                  }
                }
              });

              // Moves the button down 20 px and back, 0 → 20 → 0, over 1 s, repeating forever.
              ObjectAnimator checkBounce = ObjectAnimator.ofFloat(findViewById(R.id.check_btn), "translationY",
                  0f, 20f, 0f);
              checkBounce.setDuration(1000);
              checkBounce.setRepeatCount(ValueAnimator.INFINITE);
              checkBounce.setRepeatMode(ValueAnimator.RESTART);
              checkBounce.start();
            } else {
              // Reached only on a stable success, so the rating dialog is never armed for an
              // unstable connection.
              CommonUtils.armRateDialog();
              // The remark prompt appears only when sharing was requested and the access point has
              // no remark (null or empty).
              if (shareApEnabled
                  && (accessPointInfo.getRemark() == null || accessPointInfo.getRemark().isEmpty())) {
                findViewById(R.id.remark_container).setVisibility(View.VISIBLE);

                Animation remarkShowAnimation = AnimationUtils.loadAnimation(ConnectingActivity.this,
                    R.anim.wfsdk_move_top);
                remarkShowAnimation.setInterpolator(new DecelerateInterpolator());
                findViewById(R.id.remark_container).setAnimation(remarkShowAnimation);

                findViewById(R.id.remark_add).setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(final View view) {
                    AnalyticsManager.getInstance().reportAddRemark("ConnectingActivity", SpeedWiFiManager.getWifiInfo().getSSID());
                    // The dialog is keyed by the access point's SSID and BSSID from the launch
                    // intent.
                    RemarkDialog remarkDialog = new RemarkDialog(accessPointInfo.getSsid(),
                        accessPointInfo.getBssid(), null, new RemarkDialog.RemarkListener() {
                      @Override
                      public void onCancel(ManagedDialog dialog) {

                      }

                      @Override
                      public void onRemarkSaved(final String remark) {
                        Animation remarkHideAnimation = AnimationUtils.loadAnimation(
                            ConnectingActivity.this, R.anim.wfsdk_collapse);
                        remarkHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                          @Override
                          public void onAnimationStart(final Animation animation) {
                          }

                          @Override
                          public void onAnimationEnd(final Animation animation) {
                            // The container is hidden only after the collapse animation ends; then
                            // the saved text is shown in its place.
                            findViewById(R.id.remark_container).setVisibility(View.GONE);
                            findViewById(R.id.wifi_success_remark).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.wifi_success_remark)).setText(remark);
                          }

                          @Override
                          public void onAnimationRepeat(final Animation animation) {
                          }
                        });

                        findViewById(R.id.remark_container).setAnimation(remarkHideAnimation);

                        AccessPointInfo current;
                        // Writes the remark to the manager's current access point, not to the copy
                        // from the intent, then calls notifyAdded with it. If there is no current
                        // point, only a toast appears, yet the container still collapses because
                        // its animation was already set.
                        if ((current = SpeedWiFiAccessPointManager.getInstance().getCurrent()) != null) {
                          current.setRemark(remark);
                          SpeedWiFiAccessPointManager.getInstance().notifyAdded(ConnectingActivity.this, current);
                        } else {
                          Toast.makeText(ConnectingActivity.this, R.string.wfsdk_network_wait, Toast.LENGTH_SHORT)
                              .show();
                        }
                      }
                    });

                    DialogManager.getInstance().enqueue(ConnectingActivity.this, null, remarkDialog);
                  }
                });
              }
            }

            // The boost prompt appears on both success paths, stable and unstable.
            findViewById(R.id.boost_container).setVisibility(View.VISIBLE);
            Animation boostShowAnimation = AnimationUtils.loadAnimation(ConnectingActivity.this,
                R.anim.wfsdk_move_top);
            boostShowAnimation.setInterpolator(new DecelerateInterpolator());
            findViewById(R.id.boost_container).setAnimation(boostShowAnimation);

            findViewById(R.id.boost_container).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                AnalyticsManager.getInstance().reportNetworkBoost("ConnectingActivity");

                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                // required.
                Intent boostIntent = new Intent(getApplicationContext(), BoostActivity.class);
                boostIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(boostIntent);

                finish();
              }
            });

            ObjectAnimator boostBounce = ObjectAnimator.ofFloat(findViewById(R.id.boost_btn), "translationY", 0f,
                20f, 0f);
            boostBounce.setDuration(1000);
            // The 250 ms delay offsets this bounce from the check button's bounce.
            boostBounce.setStartDelay(250);
            boostBounce.setRepeatCount(ValueAnimator.INFINITE);
            boostBounce.setRepeatMode(ValueAnimator.RESTART);
            boostBounce.start();

            // This covers an ad that loaded before success. An ad that loads later is shown by
            // onAdLoaded instead.
            if (adLoaded) {
              findViewById(R.id.ad_container).setVisibility(View.VISIBLE);

              Animation adShowAnimation = AnimationUtils.loadAnimation(ConnectingActivity.this,
                  R.anim.wfsdk_move_top);
              adShowAnimation.setInterpolator(new DecelerateInterpolator());
              findViewById(R.id.ad_container).setAnimation(adShowAnimation);
            }
            break;

          // Reached for every failure type except NET_WORK_ERROR.
          case SHOW_FAILED_VIEW:
            backAnimation.cancel();
            frontAnimation.cancel();
            findViewById(R.id.wifi_connect_container).setVisibility(View.GONE);
            findViewById(R.id.wifi_fail_container).setVisibility(View.VISIBLE);

            // Only the container that matches passwordStage is made visible. Both get click
            // listeners, which behave the same way.
            switch (passwordStage) {
              case MODE_PASSWORD:
                findViewById(R.id.input_password_container).setVisibility(View.VISIBLE);
                break;
              case MODE_PASSWORD_AGAIN:
                findViewById(R.id.input_password_again_container).setVisibility(View.VISIBLE);
                break;
            }


            findViewById(R.id.input_password_container).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                AnalyticsManager.getInstance().reportClickInputPsk();
                // The dialog receives the full access point, so a new password can be tried
                // against it.
                PasswordDialog passwordDialog = new PasswordDialog(accessPointInfo.getSsid(), accessPointInfo, null);
                DialogManager.getInstance().enqueue(ConnectingActivity.this, null, passwordDialog);
              }
            });

            findViewById(R.id.input_password_again_container).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                AnalyticsManager.getInstance().reportClickInputPsk();
                PasswordDialog passwordDialog = new PasswordDialog(accessPointInfo.getSsid(), accessPointInfo, null);
                DialogManager.getInstance().enqueue(ConnectingActivity.this, null, passwordDialog);
              }
            });
            break;
        }
        super.handleMessage(msg);
      }
    };
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sends the free-access-point cancel broadcast before the intent is examined.
    sendBroadcast(new Intent(SpeedWiFiManager.getFreeApCancelAction()));

    Intent intent = getIntent();

    accessPointInfo = (AccessPointInfo) intent.getSerializableExtra("intent_extra_accesspoint_info");
    if (accessPointInfo != null) {
      // State value 4 switches the failure screen to the "password again" prompt.
      if (accessPointInfo.getState() == 4) {
        passwordStage = MODE_PASSWORD_AGAIN;
      }
      shareApEnabled = intent.getBooleanExtra("intent_extra_if_share_ap", false);
      stopService(new Intent(getApplicationContext(), WifiFreeAPNotificationService.class));
      // setupViews must run before addWifiListener and connect, because callbacks use the views
      // and animations it assigns.
      setupViews();
      SpeedWiFiManager.addWifiListener(this);
      SpeedWiFiManager.connect(accessPointInfo.getSsid(), accessPointInfo.getBssid(), accessPointInfo.getPassword(),
          accessPointInfo.getCapabilities(), shareApEnabled);
      AnalyticsManager.getInstance().reportApCapabilities(accessPointInfo.getCapabilities());

      // This clears the ad state; only onCheckingInternet starts an ad load.
      adLoaded = false;
    } else {
      // Without an access point there is nothing to connect to, so the activity closes without a
      // listener or views.
      finish();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters the listener so callbacks stop reaching a destroyed activity.
    SpeedWiFiManager.removeWifiListener(this);
  }

  private void setupViews() {
    closeView = this.findViewById(R.id.close);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // Closing reports the cancel, starts a fresh scan and finishes.
        AnalyticsManager.getInstance().reportCancelConnect();
        SpeedWiFiManager.startScan();
        finish();
      }
    });

    processText = findViewById(R.id.build_process);

    buildConnectView = findViewById(R.id.build_connect);
    buildConnectView.setText(getString(R.string.wifi_connect_build));
    verifyIdentityView = findViewById(R.id.verify_identity);
    verifyIdentityView.setText(getString(R.string.wifi_connect_verify));
    assignIpView = findViewById(R.id.assign_ip);
    assignIpView.setText(getString(R.string.wifi_connect_ip));
    checkNetworkView = findViewById(R.id.check_network);
    checkNetworkView.setText(getString(R.string.wifi_connect_check));

    LinearInterpolator linearInterpolator = new LinearInterpolator();
    // Rotates the ring 0–360° about its own centre at a constant speed.
    frontAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    frontAnimation.setDuration(1500);
    frontAnimation.setRepeatCount(Animation.INFINITE);
    frontAnimation.setInterpolator(linearInterpolator);

    backAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    backAnimation.setDuration(10000);
    backAnimation.setRepeatCount(Animation.INFINITE);
    backAnimation.setInterpolator(linearInterpolator);

    findViewById(R.id.animation_front).setAnimation(frontAnimation);
    findViewById(R.id.animation_back).setAnimation(backAnimation);
    // Both rings start immediately instead of waiting for the next layout pass.
    frontAnimation.startNow();
    backAnimation.startNow();
  }

  // Posts a step status (1 = in progress, 2 = done, 3 = failed) for a view to the UI handler
  private void sendStatus(View view, int status) {
    if (handler != null) {
      // Packs status into arg1 and the view into obj; handleMessage applies it on the handler's
      // thread.
      handler.sendMessage(Message.obtain(handler, MSG_UPDATE_STATUS, status, 0, view));
    }
  }

  private void clearStatus() {

  }

  private void loadAd() {
    // Each call builds a new banner for the "native_connect_success" placement and appends it to
    // ad_container.
    adView = new AdBannerView(ConnectingActivity.this, "native_connect_success");
    adView.setAdListener(new AdBannerView.AdBannerListener() {
      @Override
      public void onAdLoaded() {
        adLoaded = true;
        // If success is not showing yet, the ad stays hidden; the success case later reveals it
        // because adLoaded is now true.
        if (findViewById(R.id.wifi_success_container).getVisibility() == View.VISIBLE) {
          findViewById(R.id.ad_container).setVisibility(View.VISIBLE);

          Animation adShowAnimation = AnimationUtils.loadAnimation(ConnectingActivity.this, R.anim.wfsdk_move_top);
          adShowAnimation.setInterpolator(new DecelerateInterpolator());
          findViewById(R.id.ad_container).setAnimation(adShowAnimation);
        }
      }

      @Override
      public void onAdOpened() {
      }

      @Override
      public void onAdFailed() {

      }

      @Override
      public void onCoverLoaded() {

      }
    });
    ((ViewGroup) findViewById(R.id.ad_container)).addView(adView);
  }

   @Override
    public void onAssigningIp(String ssid) {
        clearStatus();
        sendStatus(buildConnectView, 2);
        sendStatus(assignIpView, 1);
        currentStatusView = assignIpView;
    }

    @Override
    public void onConnectStarted(String ssid, int step) {
        stepCount = step;
        // The percentage text appears only for more than one step and starts at "1%";
        // onAttemptStarted updates it.
        if(stepCount > 1 && processText != null){
            processText.setTextColor(Color.parseColor("#88ffffff"));
            processText.setVisibility(View.VISIBLE);
            processText.setText("1%");
        } else {
            if (processText != null) {
                processText.setVisibility(View.GONE);
            }
        }
        ((TextView) findViewById(R.id.wifi_name)).setText(ssid);
        ((TextView) findViewById(R.id.wifi_success_name)).setText(ssid);
        ((TextView) findViewById(R.id.wifi_fail_name)).setText(ssid);
    }

    @Override
    public void onFailure(String ssid, ConnectErrorType errorType) {
        // The row in progress is marked failed (3) before the result screen is posted 1 s later.
        sendStatus(currentStatusView, 3);
        if (handler != null) {
            // compareTo returns 0 only for the same enum constant, so this tests for
            // NET_WORK_ERROR exactly.
            if (errorType.compareTo(ConnectErrorType.NET_WORK_ERROR) == 0) {
                connectionUnstable = true;
                handler.sendEmptyMessageDelayed(SHOW_SUCCESS_VIEW, 1000);
            } else {
                handler.sendEmptyMessageDelayed(SHOW_FAILED_VIEW, 1000);
            }
        }
    }

    @Override
    public void onSuccess(String ssid, boolean isOnline) {
        // An offline success posts nothing; the screen stays on the progress view.
        if (isOnline) {
            sendStatus(currentStatusView, 2);
            if (handler != null) {
                handler.sendEmptyMessageDelayed(SHOW_SUCCESS_VIEW, 1000);
            }
        }
    }

    @Override
    public void onVerifyingIdentity(String ssid) {
        // Marks both the build row and the assign-IP row done before verify starts.
        clearStatus();
        sendStatus(buildConnectView, 2);
        sendStatus(assignIpView, 2);
        sendStatus(verifyIdentityView, 1);
        currentStatusView = verifyIdentityView;
    }

  @Override
  public void onAttemptStarted(String ssid, int percent) {
    if (percent > 1 && processText != null) {
      // Integer math on the attempt number. Example: attempt 2 of 5 → 2*100/5 = 40 → "40%";
      // attempt 1 leaves the text unchanged.
      int currentStep = percent * 100 / stepCount;
      processText.setText(currentStep + "%");
    }
    // Every new attempt moves the current row back to "build connection" and sets it in progress.
    currentStatusView = buildConnectView;
    sendStatus(buildConnectView, 1);
  }

  @Override
  public void onCheckingInternet(String ssid) {
    // All three earlier rows are marked done and the check row in progress. The ad load starts
    // here, while the result is still pending.
    clearStatus();
    sendStatus(buildConnectView, 2);
    sendStatus(assignIpView, 2);
    sendStatus(verifyIdentityView, 2);
    sendStatus(checkNetworkView, 1);
    currentStatusView = checkNetworkView;

    loadAd();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    SpeedWiFiManager.removeWifiListener(this);
    finish();
    startActivity(intent);
  }
}
