/*
 * Shows a small always-on-top overlay with the device's download rate and a network-type icon, and
 * opens BoostActivity when it is tapped. init must run first to supply the context and
 * WindowManager, and show adds the overlay and starts a Timer. The Timer samples received
 * kilobytes every two seconds on its own thread. Each sample is handed to updateHandler, which
 * writes the text on that handler's thread. hide cancels the Timer and removes the view, and the
 * timer field doubles as the shown flag checked by isShowing, show and updateIcon.
 */
package com.melnovio.netmaster.app.window;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.BoostActivity;
import com.melnovio.netmaster.app.view.RoundRectView;
import com.melnovio.netmaster.app.widget.MovableLayout;
import com.melnovio.netmaster.util.AnimationListenerBase;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedFloatingWindow implements View.OnTouchListener {

	/**
	 * Lazily created on first getInstance call, with no locking, so every caller shares one
	 * overlay and one set of counters.
	 */
	private static SpeedFloatingWindow  instance;

	public static SpeedFloatingWindow getInstance() {
		if (instance == null)
			instance = new SpeedFloatingWindow();
		return instance;
	}

	private SpeedFloatingWindow () {

	}

	private Context context;

	private WindowManager windowManager;

	private MovableLayout rootLayout;

	private TextView speedText;

	private ImageView iconView;

	/**
	 * Baseline for the next rate sample, in kilobytes despite the name, and the wall-clock time it
	 * was taken; show resets both before the Timer starts.
	 */
	private long lastRxBytes = 0;
	private long lastSampleTime = 0;

	/**
	 * Last computed rate in KB per second, written on the Timer thread and read by updateHandler.
	 */
	private float speedKbps;

	private Timer timer;

	private final int mode = 1;
	/**
	 * Alpha the overlay rests at; a touch raises it to 1 and the release restores it after a
	 * second.
	 */
	private final float idleAlpha = 0.7f;

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that first builds
	 * the singleton; the Timer thread posts here because it may not touch views.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DecimalFormat df;
			switch (msg.what) {
				case 1:
					// Rates above 0 and up to 10 get one decimal (3.46 becomes "3.5"); zero and
					// rates above 10 are rounded to whole numbers (25.7 becomes "26").
					if(speedKbps != 0 && !(speedKbps > 10))
						df = new DecimalFormat("0.0" );
					else
						df = new DecimalFormat("0" );
					speedText.setText(df.format(speedKbps));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The per-UID count is used only as a support probe: if it is UNSUPPORTED the result is 0,
	 * otherwise the device-wide received total in whole kilobytes is returned.
	 */
	private long readTotalRxKb() {
		long bytes = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
		if (bytes == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return TrafficStats.getTotalRxBytes() / 1024;
		}
	}


	/**
	 * Runs on the Timer thread every two seconds, turning the kilobyte delta since the previous
	 * sample into a per-second rate.
	 */
	private void updateSpeed() {
		long current = readTotalRxKb();
		long currentTime = System.currentTimeMillis();
		// Scales kilobytes per millisecond to per second, e.g. 300 KB received over 2000 ms gives
		// 300000 / 2000 = 150.
		speedKbps = (float)((current - lastRxBytes) * 1000) / (currentTime - lastSampleTime);
		lastSampleTime = currentTime;
		lastRxBytes = current;

		// Message code 1 is the only one updateHandler acts on.
		updateHandler.sendEmptyMessage(1);
	}

	private boolean isShowing() {
		return timer != null;
	}


	/**
	 * Sweeps the wifi_scan overlay from its measured width down to 0, twice in total because of
	 * the single repeat, then hides it; logs and returns if the overlay was never inflated.
	 */
	private void playHideAnimation() {
		if(rootLayout == null) {
			Logger.logError("null rootView!!!" );
			return;
		}
		final RoundRectView wifiScan = rootLayout.findViewById(R.id.wifi_scan);
		wifiScan.setVisibility(View.VISIBLE);
		//1.获取遮盖层的宽高
		wifiScan.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the view's natural
		// width even while it has not been laid out.
		ValueAnimator toRightAnim = ValueAnimator.ofFloat(wifiScan.getMeasuredWidth(), 0);
		toRightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				wifiScan.setOffset(0,value);

			}
		});
		toRightAnim.addListener(new AnimationListenerBase.AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				wifiScan.setVisibility(View.INVISIBLE);
			}
		});
		toRightAnim.setInterpolator(new DecelerateInterpolator());
		toRightAnim.setDuration(1500);
		toRightAnim.setRepeatCount(1);
		toRightAnim.start();
	}


	/**
	 * Must be called before show or updateIcon; the 8 dp touch slop is converted to pixels once
	 * here for onTouch.
	 */
	public void init(Context context) {
		this.context = context;
		windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);

		touchSlop = CommonUtils.dpToPx(this.context, 8);
	}

	/**
	 * Does nothing until show has inflated iconView. A null networkInfo is replaced by the active
	 * network, and states other than CONNECTED or DISCONNECTED leave the icon unchanged.
	 */
	public void updateIcon(NetworkInfo networkInfo, boolean playAnim) {
		if (iconView != null) {
			if (networkInfo == null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				networkInfo = connectivityManager.getActiveNetworkInfo();
			}
			if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
				iconView.setImageResource(R.drawable.wfsdk_speed_none);
			} else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					iconView.setImageResource(R.drawable.wfsdk_speed_data);
				} else {
					iconView.setImageResource(R.drawable.wfsdk_speed);
					// The sweep plays only for non-mobile connections, only when requested, and
					// only while the overlay is shown.
					if(playAnim) {
						if(isShowing()) {
							playHideAnimation();
						}
					}
				}
			}
		}
	}


	/**
	 * A second call while the Timer runs returns at once, so the view is never added twice.
	 */
	public void show() {
		if (isShowing())
			return;

		// In the official package the overlay only appears once fine location permission is
		// granted; otherwise show returns without adding anything.
		if(CommonUtils.isOfficialPackage()) {
			// 检查位置权限
			int permission = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION);
			if(permission != PackageManager.PERMISSION_GRANTED)
				return;
		}

		// Inflated once and kept across hide, so later shows reuse the same views and listeners.
		if (rootLayout == null) {
			rootLayout = (MovableLayout) LayoutInflater.from(context).inflate(R.layout.wfsdk_floating_window, null, false);
			iconView = rootLayout.findViewById(R.id.icon);
			rootLayout.setAlpha(idleAlpha);
			rootLayout.setOnTouchListener(this);

			speedText = rootLayout.findViewById(R.id.wifi_speed);
		}
		updateIcon(null, false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// x is set to the full screen width with left gravity, placing the overlay's left edge at
		// the right screen edge, 80 dp from the top.
		int startX = dm.widthPixels;

		int type;
		// TYPE_PHONE below KitKat and TYPE_TOAST from KitKat on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		} else {
			type = WindowManager.LayoutParams.TYPE_TOAST;
		}

		final WindowManager.LayoutParams params =
				new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						type,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP| Gravity.LEFT;
		params.x = startX;
		params.y = CommonUtils.dpToPx(context, 80);
		windowManager.addView(rootLayout, params);
		rootLayout.setWindowParams(windowManager, params);
		rootLayout.setOnTouchListener(this);

		// The baseline is taken before scheduling so the first sample, one second later, measures
		// only traffic received since show.
		lastRxBytes = readTotalRxKb();
		lastSampleTime = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run()
			{
				updateSpeed();
			}
		}, 1000,  2000);
	}



	/**
	 * The view is removed only when the Timer existed, which pairs each removeView with one
	 * earlier addView; rootLayout is kept for the next show.
	 */
	public void hide() {
		if (timer != null) {
			timer.cancel();
			timer = null;

			if (rootLayout != null) {
				windowManager.removeView(rootLayout);
			}
		}
	}

	float downRawX, downRawY;
	float rawX, rawY;
	private boolean dragged;
	/**
	 * Pixel distance, from init, that a finger must move on either axis before the gesture counts
	 * as a drag instead of a tap.
	 */
	private int touchSlop;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == rootLayout) {
			rawX = event.getRawX();
			rawY = event.getRawY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downRawX = rawX;
					downRawY = rawY;
					dragged = false;
					// Coordinates are raw screen positions, so the drag test is unaffected by the
					// window moving under the finger.
					rootLayout.setAlpha(1.0f);
					break;
				case MotionEvent.ACTION_MOVE:
					// Once set, dragged stays true until the next ACTION_DOWN, so moving back to
					// the start point still counts as a drag.
					if(Math.abs(rawY - downRawY) > touchSlop || Math.abs(rawX - downRawX) > touchSlop) {
						dragged = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					// The fade back to idleAlpha is posted one second later on a new Handler of
					// the touch thread.
					if(idleAlpha != rootLayout.getAlpha()) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								rootLayout.setAlpha(idleAlpha);
							}
						}, 1000);
					}

					// A release without a drag is treated as a tap; the activity needs
					// FLAG_ACTIVITY_NEW_TASK because the context may not be an Activity.
					if (!dragged) {
						AnalyticsManager.getInstance().reportNetworkBoost("FloatingWindow");
						Intent intent = new Intent(context, BoostActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					break;

				default:
					break;
			}
		}
		// Returning false leaves the event unconsumed by this listener.
		return false;
	}
}
