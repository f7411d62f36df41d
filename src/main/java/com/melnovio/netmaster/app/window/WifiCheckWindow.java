/*
 * Shows a top banner when Wi-Fi connects, skipping the first network event after creation. A
 * network never seen before gets banner 1, a security-check prompt with the SSID. A known network
 * gets banner 2, the device count, at most once per calendar day. Two preference stores keep this
 * state: "wifi_saved" marks networks seen, and the package-named store keeps each network's last
 * banner date. Every Wi-Fi connect schedules a hide eight seconds later. A tap hides the banner
 * and opens the activity matching shownType.
 */
package com.melnovio.netmaster.app.window;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.DeviceListActivity;
import com.melnovio.netmaster.app.activities.NetWorkCheckActivity;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WifiCheckWindow implements View.OnTouchListener {

	private static WifiCheckWindow instance;
	/**
	 * Remembers which banner text (1 or 2) is up, so onTouch opens the matching screen.
	 */
	private int shownType;

	public static WifiCheckWindow getInstance() {
		if (instance == null)
			instance = new WifiCheckWindow();
		return instance;
	}

	private WifiCheckWindow() {
	}

	private Context context;

	private WindowManager windowManager;

	private LinearLayout layout;

	/**
	 * Created with the constructing thread's looper; it holds only the pending auto-hide, which is
	 * why clearing all its callbacks is safe.
	 */
	private Handler handler = new Handler();

	private void showWindow(int type) {
		if (layout == null) {
			layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.wfsdk_floating_big_window, null, false);
			layout.setOnTouchListener(this);
			layout.getBackground().setAlpha(230);
		}
		TextView wifiTitle = layout.findViewById(R.id.wifi_title);
		TextView wifiConfirm = layout.findViewById(R.id.wifi_confirm);
		// Any type other than 1 or 2 leaves the reused texts as they were while shownType still
		// records the new type.
		if (type == 1) {
			wifiTitle.setText(context.getString(R.string.wifi_notification_security_check,
					SpeedWiFiManager.getWifiInfo().getSSID()));
			wifiConfirm.setText(context.getString(R.string.wifi_notification_check));
		} else if (type == 2) {
			ColorStateList colorStateList = ColorStateList.valueOf(0xFF752DFF);
			int deviceCount = CommonUtils.countArpEntries();
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(context.getString(
					R.string.wifi_notification_devices, deviceCount));
			// Styles the string from character 0 for as many characters as the count has digits,
			// so the count must open the formatted string.
			spannableStringBuilder.setSpan(new TextAppearanceSpan(null,
					Typeface.BOLD, 30, colorStateList, null), 0, String.valueOf(deviceCount).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			wifiTitle.setText(spannableStringBuilder);
			wifiConfirm.setText(context.getString(R.string.wifi_notification_view));
		}
		shownType = type;

		int layoutType;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			layoutType = WindowManager.LayoutParams.TYPE_PHONE;
		} else {
			layoutType = WindowManager.LayoutParams.TYPE_TOAST;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				layoutType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		params.windowAnimations = android.R.style.Animation_Dialog;

		// A banner still up is only updated; adding it again would throw.
		if (layout.getParent() == null)
			windowManager.addView(layout, params);
		layout.setOnTouchListener(this);
	}

	/**
	 * Setting layout to null makes the next showWindow reinflate; an IllegalArgumentException from
	 * removeView is ignored and layout keeps its value.
	 */
	private void hideWindow() {
		try {
			if (layout != null) {
				windowManager.removeView(layout);
				layout = null;
			}
		} catch (IllegalArgumentException e) {

		}
	}

	public void init(Context context) {
		this.context = context;
		windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Drops the first onNetworkChanged call after the singleton is built, whatever network it
	 * reports.
	 */
	private boolean firstNetworkEvent = true;

	public void onNetworkChanged(NetworkInfo networkInfo) {
		if (firstNetworkEvent) {
			firstNetworkEvent = false;
			return;
		}
		// Only connected Wi-Fi continues; mobile data, disconnects and null info do nothing, not
		// even scheduling a hide.
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED &&
				networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			String networkName = networkInfo.getExtraInfo();
			// The network name from getExtraInfo is the key in both preference stores.
			boolean isNewNetwork = !context.getSharedPreferences("wifi_saved", Context.MODE_PRIVATE).
					getBoolean(networkName, false);

			Calendar cal = Calendar.getInstance();
			// A day-granular stamp; comparing it to the stored one limits banner 2 to once per
			// calendar day for each network.
			String dateString = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());

			// The date is also stored on first sight, so connecting to that network again the same
			// day shows neither banner.
			if (isNewNetwork) {
				// show tips 1
				context.getSharedPreferences("wifi_saved", Context.MODE_PRIVATE)
						.edit().putBoolean(networkName, true).apply();
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(networkName, dateString).apply();
				showWindow(1);
				AnalyticsManager.getInstance().reportDeviceList("show toast 1");
			} else {
				String timeString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
						.getString(networkName, "");
				// e.g. stored "2023-01-05" and now "2023-01-06" differ, so the stamp is updated
				// and banner 2 shows; a matching stamp shows nothing.
				if (!dateString.equals(timeString)) {
					context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(networkName, dateString).apply();
					// show tips 2
					showWindow(2);
					AnalyticsManager.getInstance().reportDeviceList("show toast 2");
				}
			}
			// Scheduled on every Wi-Fi connect, shown or not, in place of the hide an earlier
			// connect scheduled. With no banner up, layout is null and hideWindow does nothing.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideWindow();
				}
			}, 8000);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == layout) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					hideWindow();
					// Type 1 opens NetWorkCheckActivity with the action string "ToolFragment", and
					// type 2 opens DeviceListActivity. shownType is not reset, so it reflects the
					// last banner shown.
					if (shownType == 1) {
						Intent intent = new Intent(context, NetWorkCheckActivity.class).setAction("ToolFragment");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						AnalyticsManager.getInstance().reportDeviceList("click list 1");
					} else if (shownType == 2) {
						Intent intent = new Intent(context, DeviceListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						AnalyticsManager.getInstance().reportDeviceList("click list 2");
					}
					break;
			}
		}
		return false;
	}
}
