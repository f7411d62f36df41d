/*
 * Keeps a permanent foreground notification, id 1, that shows Wi-Fi status and mobile data used
 * and opens WFActivity on tap. updateNotification rebuilds it from SpeedWiFiManager state, the
 * free access point count and usageKb. It is called from onStartCommand, from the scan-start and
 * Wi-Fi on/off listener callbacks, and on each free-AP count broadcast. A handler loop queries
 * TrafficManager, stores mobile bytes as KB, refreshes the notification and queries again five
 * minutes later.
 */
package com.melnovio.netmaster.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.netmaster.util.WifiUtils;
import com.melnovio.speedwifilibrary.api.NetworkStateListener;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.text.DecimalFormat;

public class WifiNotificationService extends Service implements NetworkStateListener {
    private final String TAG = "WifiNotificationService";
    private Context context;
    private RemoteViews remoteViews;
    private Intent contentIntent;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * Latest count from the free-AP count broadcast, 0 until the first one arrives.
     */
    private int foundApCount = 0;
    /**
     * Mobile data in KB from the last traffic query; 0 hides the usage area of the notification.
     */
    private long usageKb = 0;
    private final int MSG_QUERY_TRAFFIC = 0x001;
    private final int MSG_USAGE_UPDATED = 0x002;
    /**
     * Created on the thread that builds the service, so both messages are handled there in the
     * order they are posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_TRAFFIC:
                    // The result is posted back as MSG_USAGE_UPDATED instead of being applied in
                    // the callback, so usageKb and the notification change only on the handler's
                    // thread.
                    TrafficManager.getInstance(context).queryTraffic(new TrafficManager.TrafficCallback() {
                        @Override
                        public void onResult(long totalBytes, long mobileBytes) {
                            // obtainMessage boxes mobileBytes into a Long, which the
                            // MSG_USAGE_UPDATED case unboxes; the total byte count is not used.
                            handler.sendMessage(handler.obtainMessage(MSG_USAGE_UPDATED, mobileBytes));
                        }
                    });
                    break;
                case MSG_USAGE_UPDATED:
                    // Integer division truncates, so 5,000,000 bytes gives 4882 KB.
                    usageKb = (Long) msg.obj / 1024;
                    updateNotification();
                    // Schedules the next query 300,000 ms (5 minutes) later, which keeps the loop
                    // going until onDestroy removes pending messages.
                    sendEmptyMessageDelayed(MSG_QUERY_TRAFFIC, 5 * 60 * 1000);
                    break;
            }
        }
    };

    @Override
    public void onConnected() {

    }

    @Override
    public void onStateChanged(NetworkInfo.DetailedState state) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onScanStarted() {
        updateNotification();
    }

    @Override
    public void onScanFinished() {

    }

    @Override
    public void onMobileDataChanged(boolean enabled) {

    }

    @Override
    public void onWifiEnabled() {
        updateNotification();
    }

    @Override
    public void onWifiDisabled() {
        updateNotification();
    }

    @Override
    public void onNetworkLost() {

    }

    public void updateNotification() {
        String contentText = null;
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.wfsdk_notification);
        }

        try {
            String title = null;
            // Chooses title and text in this order. Wi-Fi off shows the off title with an enable
            // hint, and connected with a non-empty SSID shows the connected title and formatted
            // SSID. Otherwise a positive foundApCount shows the found count, and failing that the
            // disconnected title appears alone with the description hidden.
            if (SpeedWiFiManager.isWifiEnabled()) {
                WifiInfo connectedWifiInfo = SpeedWiFiManager.getWifiInfo();
                if (connectedWifiInfo != null && SpeedWiFiManager.isWifiConnected()) {
                    // An empty SSID leaves contentText null, which falls through to the
                    // found-count or disconnected branch.
                    if (!connectedWifiInfo.getSSID().isEmpty()) {
                        contentText =
                                WifiUtils.formatSsid(connectedWifiInfo.getSSID());
                    }
                }
                if (contentText != null) {
                    title = context.getResources().getString(R.string.wifi_status_connected);
                    remoteViews.setViewVisibility(R.id.rcmd_notif_title, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.rcmd_notif_desc, View.VISIBLE);
                } else {
                    if (foundApCount > 0) {
                        title = context.getResources().getString(R.string.wifi_notification_found, foundApCount);
                        contentText = context.getResources().getString(R.string.wifi_notification_found_content);
                        remoteViews.setViewVisibility(R.id.rcmd_notif_title, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.rcmd_notif_desc, View.VISIBLE);
                    } else {
                        title = context.getResources().getString(R.string.wifi_status_disconnected);
                        remoteViews.setViewVisibility(R.id.rcmd_notif_title, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.rcmd_notif_desc, View.GONE);
                        contentText = "";
                    }
                }
            } else {
                title = context.getResources().getString(R.string.wifi_notification_wifi_off);
                contentText = context.getResources().getString(R.string.wifi_notification_enable_content);
                remoteViews.setViewVisibility(R.id.rcmd_notif_title, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rcmd_notif_desc, View.VISIBLE);
            }

            if (usageKb == 0) {
                remoteViews.setViewVisibility(R.id.rcmd_notif_data_container, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.rcmd_notif_data_container, View.VISIBLE);
                // Units step up only above 1024. usageKb 1024 shows "1024" KB, 4882 shows "4.77"
                // MB, and 1,572,864 shows "1.50" GB.
                if (usageKb > 1024) {
                    float usageMb = usageKb / 1024f;
                    DecimalFormat df = new DecimalFormat("0.00");
                    if (usageMb > 1024) {
                        remoteViews.setTextViewText(R.id.rcmd_notif_usage, df.format(usageMb / 1024));
                        remoteViews.setTextViewText(R.id.rcmd_notif_size, context.getString(R.string.wifi_notification_gb));
                    } else {
                        remoteViews.setTextViewText(R.id.rcmd_notif_usage, df.format(usageMb));
                        remoteViews.setTextViewText(R.id.rcmd_notif_size, context.getString(R.string.wifi_notification_mb));
                    }
                } else {
                    remoteViews.setTextViewText(R.id.rcmd_notif_usage, String.valueOf(usageKb));
                    remoteViews.setTextViewText(R.id.rcmd_notif_size, context.getString(R.string.wifi_notification_kb));
                }
            }

            remoteViews.setTextViewText(R.id.rcmd_notif_title, title);
            remoteViews.setTextViewText(R.id.rcmd_notif_desc, contentText);

            // 创建通知对象
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.wfsdk_ic_48)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContent(remoteViews)
                    .setOnlyAlertOnce(false)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(context,
                            0,
                            contentIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = notificationBuilder.build();
            // 发送通知
            int id = 1;
            // Auto-cancel is off and the notification is ongoing, so neither a tap nor a swipe
            // clears it, and each call with id 1 replaces it in place.
            this.startForeground(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.logDebugWithTag(TAG, "onCreate");
        super.onCreate();
        context = this;
        // Must be set before any updateNotification call, since every rebuild wraps it in the
        // PendingIntent.
        contentIntent = new Intent(context, WFActivity.class);
        // Registers this service for network callbacks; only scan start and Wi-Fi on/off act on
        // them.
        SpeedWiFiManager.addNetworkListener(this);
        filter = new IntentFilter();
        filter.addAction(SpeedWiFiManager.getFreeApCountAction());

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().contentEquals(SpeedWiFiManager.getFreeApCountAction())) {
                        foundApCount = intent.getIntExtra("intent_extra_free_accesspoint_count", 0);
                        updateNotification();
                    }
                }
            }
        };
        registerReceiver(receiver, filter);
        // Starts the traffic loop at once; the first usage figure appears when TrafficManager
        // answers.
        handler.sendEmptyMessage(MSG_QUERY_TRAFFIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, which stops the five-minute query loop.
        handler.removeCallbacksAndMessages(null);
        SpeedWiFiManager.unregisterListener(this);
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request rebuilds the notification, which also puts the service into the
        // foreground.
        updateNotification();
        return START_STICKY;
    }
}
