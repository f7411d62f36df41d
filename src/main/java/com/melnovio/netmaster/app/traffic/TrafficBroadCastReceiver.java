/*
 * Tracks device traffic around network and system events. It listens for connectivity changes,
 * screen-off, shutdown and two app-defined daily actions, keeps the last active network in a
 * static field, and hands each event to the TrafficManager singleton. A connectivity change
 * refreshes the speed and Wi-Fi windows and stores a TrafficSnapshot of the counters since boot.
 * The daily count action saves a snapshot and then uploads in the background, and the notify
 * action updates daily traffic in the background. scheduleAlarm and cancelAlarm build the same
 * PendingIntent, so a cancel matches an earlier schedule for the same action.
 */
package com.melnovio.netmaster.app.traffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.service.BroadcastReceiver;
import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.app.window.WifiCheckWindow;
import com.melnovio.netmaster.util.Logger;

import java.util.Calendar;
import java.util.Date;

public class TrafficBroadCastReceiver extends BroadcastReceiver {
    /**
     * These actions are registered in register. The last one is the daily count action handled in
     * onReceive. Screen-off has no branch of its own and falls through to the final update case.
     */
    public static final String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN, ConnectivityManager
            .CONNECTIVITY_ACTION, "network.master.booster.vpn.share.wifi.key.end_day_count"};
    /**
     * Static, so every instance shares it. onReceive compares new connectivity against it to
     * decide whether the floating windows need an update.
     */
    public static NetworkInfo currentNetwork;

    /**
     * 注册流量统计的广播
     */
    public static BroadcastReceiver register(final Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("network.master.booster.vpn.share.wifi.key.end_day_notify");
        for (String action : actions) {
            filter.addAction(action);
        }

        TrafficBroadCastReceiver receiver = new TrafficBroadCastReceiver();
        context.registerReceiver(receiver, filter);

        // 手动刷新当前网络信息
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        // Seeded here so that the first connectivity broadcast is compared against the real state
        // rather than null.
        currentNetwork = connectivityManager.getActiveNetworkInfo();

        return receiver;
    }

    /**
     * 取消定时闹钟
     *
     * @param action 发送给接收者的广播
     */
    public static void cancelAlarm(Context context, String action) {
        Logger.logDebug("action: " + action + " canceled! ");
        Intent intent = new Intent(context, TrafficBroadCastReceiver.class);
        intent.setAction(action);
        // Uses the same target class, action and request code 0 as scheduleAlarm, so this
        // PendingIntent matches the scheduled one and cancel removes it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * 设置一个定时每天运行的闹钟
     *
     * @param action        发送给接收者的广播
     * @param triggerAtTime 闹钟初始执行时间
     */
    public static void scheduleAlarm(Context context, String action, long triggerAtTime) {
        Logger.logDebug("action: " + action + ", trigger at " + new Date(triggerAtTime));
        Intent intent = new Intent(context, TrafficBroadCastReceiver.class);
        intent.setAction(action);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at triggerAtTime in wall-clock time, waking the device, and then repeats every
        // day.
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, AlarmManager.INTERVAL_DAY, pi);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("network.master.booster.vpn.share.wifi.key.end_day_count")) {
            // The snapshot is stored on the receiving thread; only the upload is handed to
            // TrafficManager.runAsync.
            TrafficSnapshot snapshot = TrafficManager.getInstance(context).takeSnapshot();
            TrafficManager.getInstance(context).saveSnapshot(snapshot);
            TrafficManager.getInstance(context).runAsync(new Runnable() {
                @Override
                public void run() {
                    TrafficManager.getInstance(context).uploadDailyTraffic();
                }
            });

        } else if (action.equals("network.master.booster.vpn.share.wifi.key.end_day_notify")) {
            TrafficManager.getInstance(context).runAsync(new Runnable() {
                @Override
                public void run() {
                    TrafficManager.getInstance(context).updateDailyTraffic();
                }
            });

        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            TrafficSnapshot snapshot = TrafficManager.getInstance(context).takeSnapshot();
            // Saved directly, with no async hand-off, so the record is written before onReceive
            // returns.
            TrafficManager.getInstance(context).saveSnapshot(snapshot);

        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            try {
                // 更新网络信息
                NetworkInfo networkInfo = (NetworkInfo) (intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO));
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null || currentNetwork != null) {
                    // Updates when the active network appears or disappears, or when a connected
                    // network differs in type from the last one. A switch from Wi-Fi to mobile
                    // updates, a reconnect on the same type does not, and both being null skips
                    // the block.
                    if (info == null || currentNetwork == null ||
                            (info.getState() == NetworkInfo.State.CONNECTED && info.getType() != currentNetwork
                                    .getType())) {
                        currentNetwork = info;
                        SpeedFloatingWindow.getInstance().updateIcon(info, true);
                        WifiCheckWindow.getInstance().onNetworkChanged(info);
                    }
                }
                // 记录流量快照
                Calendar bootCalendar = Calendar.getInstance();
                long now = System.currentTimeMillis();
                // Boot time is now minus the time since boot: at 10:00 with 2 hours elapsed, it is
                // 08:00.
                bootCalendar.setTimeInMillis(now - SystemClock.elapsedRealtime());
                TrafficSnapshot snapshot = new TrafficSnapshot(networkInfo.getType(), networkInfo.getState().name(),
                        TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                        TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes(), bootCalendar.getTimeInMillis(), now);
                TrafficManager.getInstance(context).saveSnapshot(snapshot);
            } catch (Exception e) {
                AnalyticsManager.getInstance().reportException("CONNECTIVITY_ACTION", "get null networkInfo: " + e
                        .toString());
                Logger.logError(e.toString());
            }
            // Runs even after an exception above, so the count state is set on every connectivity
            // broadcast.
            if (TrafficManager.getInstance(context).isCounting()) {
                TrafficManager.getInstance(context).setCountState(TrafficManager.TrafficCountState.START_COUNT);
            } else {
                TrafficManager.getInstance(context).setCountState(TrafficManager.TrafficCountState.END_COUNT);
            }
        } else if (TrafficManager.getInstance(context).isCounting()) {
            // Reached by screen-off and by any other action without its own branch, and it only
            // changes state while counting.
            TrafficManager.getInstance(context).setCountState(TrafficManager.TrafficCountState.UPDATE);
        }
    }
}
