/*
 * Watches screen-off and unlock broadcasts and, after a long enough absence, briefly shows a top
 * banner with the data used meanwhile and app icons. init registers the receiver, so nothing
 * happens before it runs. On the first screen-off a per-app snapshot is taken from TrafficManager.
 * On the next unlock, if monitoring is on, at least ten minutes have passed and the data-usage
 * setting is enabled, usage since the snapshot is summed and reported. Above 500 KB,
 * showUsageWindow displays it for eight seconds; tapping the banner hides it and opens
 * BoostActivity.
 */
package com.melnovio.netmaster.app.window;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.BoostActivity;
import com.melnovio.netmaster.app.traffic.AppTraffic;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.util.CommonUtils;

import java.util.List;

public class TrafficUsageWindow implements View.OnTouchListener {

	private static TrafficUsageWindow instance;
	private long lastScreenOffTime;
	private long lastUnlockTime;

	public static TrafficUsageWindow getInstance() {
		if (instance == null)
			instance = new TrafficUsageWindow();
		return instance;
	}

	private TrafficUsageWindow() {
	}

	private Context context;
	private WindowManager windowManager;
	private LinearLayout layout;

	public List<AppTraffic> trafficApps;

	/**
	 * Pairs screen-off with unlock: a repeated SCREEN_OFF keeps the first snapshot and time, and a
	 * USER_PRESENT with no prior screen-off is ignored.
	 */
	private boolean screenOff = false;
	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null)
				return;
			// getAction was already checked for null above, so equals is called on a non-null
			// string.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if(!screenOff) {
					lastScreenOffTime = System.currentTimeMillis();
					trafficApps = TrafficManager.getInstance(context).takeAppSnapshot();
					screenOff = true;
				}
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				// The flag is cleared before the monitoring check, so the next screen-off always
				// takes a fresh snapshot.
				if (screenOff) {
					screenOff = false;
					if (TrafficManager.getInstance(context).isMonitoring()) {
						lastUnlockTime = System.currentTimeMillis();
						// 600000 ms is ten minutes; the previous snapshot list is passed in and
						// replaced by the per-app usage since then.
						if(lastUnlockTime - lastScreenOffTime >= 600000 && CommonUtils.isShowDataUsageNotification()) { // 10 minutes
							trafficApps = TrafficManager.getInstance(context).getUsageSince(trafficApps);
							long trafficBytes = 0;
							for (AppTraffic appTraffic : trafficApps) {
								trafficBytes += appTraffic.getTotalBytes();
							}
							AnalyticsManager.getInstance().reportDataUsage("beforeTrafficUsageWindow", trafficBytes / 1024);
							// trafficBytes is in bytes, so the banner needs more than 512000 bytes
							// (500 KB); the count passed on is in whole KB.
							if(trafficBytes > 500 * 1024) { // 500K
								showUsageWindow(trafficApps, trafficBytes / 1024);
								AnalyticsManager.getInstance().reportDataUsage("showTrafficUsageWindow", trafficBytes / 1024);
							}
						}
					}
				}
			}

		}
	};

	/**
	 * Expects apps to hold at least five entries, whose first five icons fill icon1 to icon5 in
	 * list order. The banner is inflated on demand and set to null again by hideUsageWindow.
	 */
	private void showUsageWindow(List<AppTraffic> apps, long usageKb) {
		if (layout == null) {
			layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.wfsdk_mobile_usage_window, null, false);
			layout.setOnTouchListener(this);
			layout.getBackground().setAlpha(230);
		}
		String unit = "KB";
		// Integer division truncates at each step, e.g. 5000 KB becomes 4 MB and 3000000 KB
		// becomes 2 GB; exactly 1024 stays in KB.
		if (usageKb > 1024) {
			usageKb /= 1024;
			unit = "MB";
			if (usageKb > 1024) {
				usageKb /= 1024;
				unit = "GB";
			}
		}
		TextView usageText = layout.findViewById(R.id.usage_text);
		ColorStateList colorStateList = ColorStateList.valueOf(0xFF752DFF);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(context.getString(
				R.string.wfsdk_traffic_usage_notification, usageKb, unit));
		// Bolds and colors the text starting at character 20 for as many characters as the number
		// has digits, e.g. 3 characters for 512.
		spannableStringBuilder.setSpan(new TextAppearanceSpan(null,
				Typeface.BOLD, 30, colorStateList, null), 20, 20 + String.valueOf(usageKb).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		usageText.setText(spannableStringBuilder);

		((ImageView)layout.findViewById(R.id.icon1)).setImageDrawable(apps.get(0).getIcon());
		((ImageView)layout.findViewById(R.id.icon2)).setImageDrawable(apps.get(1).getIcon());
		((ImageView)layout.findViewById(R.id.icon3)).setImageDrawable(apps.get(2).getIcon());
		((ImageView)layout.findViewById(R.id.icon4)).setImageDrawable(apps.get(3).getIcon());
		((ImageView)layout.findViewById(R.id.icon5)).setImageDrawable(apps.get(4).getIcon());

		// TYPE_PHONE below KitKat and TYPE_TOAST from KitKat on.
		int type;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		} else {
			type = WindowManager.LayoutParams.TYPE_TOAST;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		params.windowAnimations = android.R.style.Animation_Dialog;

		try {
			windowManager.addView(layout, params);
		} catch (IllegalStateException e) {

		}
		layout.setOnTouchListener(this);

		// Auto-hide after eight seconds is posted on a new Handler of the calling thread, here the
		// receiver's thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideUsageWindow();
			}
		}, 8000);
	}

	/**
	 * Clearing layout means the next show reinflates; an IllegalArgumentException from removeView
	 * is ignored and layout then keeps its value.
	 */
	private void hideUsageWindow() {
		try {
			if (layout != null) {
				windowManager.removeView(layout);
				layout = null;
			}
		} catch (IllegalArgumentException e) {

		}
	}

	/**
	 * Registers for USER_PRESENT and SCREEN_OFF on the given context; the receiver is never
	 * unregistered here.
	 */
	public void init(Context context) {
		this.context = context;
		windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.context.registerReceiver(unlockReceiver, filter);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == layout) {
			switch (event.getAction()) {
				// Any release on the banner counts as a click: it hides the banner, opens
				// BoostActivity in a new task and reports the click with a zero amount.
				case MotionEvent.ACTION_UP:
					hideUsageWindow();
					AnalyticsManager.getInstance().reportNetworkBoost("FloatingWindow");
					Intent intent = new Intent(context, BoostActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					AnalyticsManager.getInstance().reportDataUsage("clickTrafficUsageWindow", 0);
					break;
			}
		}
		return false;
	}
}
