/*
 * Posts a foreground notification, id 2, offering a free Wi-Fi access point announced by
 * SpeedWiFiManager. A receiver registered in onCreate handles the library's found action by
 * broadcasting the shown action, storing the AccessPointInfo extra and calling
 * showFreeApNotification. It handles the cancel action by removing the notification. Tapping the
 * notification or its connect button opens ConnectingActivity with the access point.
 */
package com.melnovio.netmaster.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

public class WifiFreeAPNotificationService extends Service {
    private final String TAG = "WifiFreeAPNotificationService";
    private Context context;
    private RemoteViews remoteViews;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * Last access point received. It is kept across broadcasts, so a found broadcast without the
     * extra re-shows the previous one.
     */
    private AccessPointInfo accessPoint;

    public void showFreeApNotification() {
        // Nothing is posted until a found broadcast has supplied an access point.
        if (accessPoint != null) {
            AnalyticsManager.getInstance().reportFreeApNotification(accessPoint.getSsid());
            // 设置点击事件
            Intent contentIntent = new Intent(context, ConnectingActivity.class);
            // The connect button and the notification body both use this intent, so both carry the
            // same access point extra.
            contentIntent.putExtra("intent_extra_accesspoint_info", accessPoint);

            if (remoteViews == null) {
                // 设置自定义View中的内容
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.wfsdk_freeap_notification);
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, a newer access point replaces the extra
            // in the existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.wfsdk_connect, pendingIntent);

            try {
                String title = getString(R.string.wfsdk_free_ap_notification, accessPoint.getSsid());
                String content = getString(R.string.wifi_notification_found_content);
                remoteViews.setTextViewText(R.id.rcmd_notif_title, title);
                remoteViews.setTextViewText(R.id.rcmd_notif_desc, content);

                // 创建通知对象
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.wfsdk_ic_48)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContent(remoteViews)
                        .setOnlyAlertOnce(false)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(context,
                                0,
                                contentIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                Notification notification = notificationBuilder.build();
                // 发送通知
                int id = 2;
                // Calling again with id 2 replaces the current notification rather than adding
                // another.
                this.startForeground(id, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
        filter = new IntentFilter();
        filter.addAction(SpeedWiFiManager.getFreeApFoundAction());
        filter.addAction(SpeedWiFiManager.getFreeApCancelAction());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if(intent.getAction().contentEquals(SpeedWiFiManager.getFreeApFoundAction())) {
                        // The shown action is broadcast before the notification is built, even
                        // when no access point is held and nothing gets posted.
                        sendBroadcast(new Intent(SpeedWiFiManager.getFreeApShownAction()));
                        if(intent.hasExtra("intent_extra_accesspoint_info")) {
                            accessPoint = (AccessPointInfo) intent.getSerializableExtra("intent_extra_accesspoint_info");
                        }
                        showFreeApNotification();
                    } else if(intent.getAction().contentEquals(SpeedWiFiManager.getFreeApCancelAction())) {
                        // Removes the notification but keeps the service running and its stored
                        // access point.
                        stopForeground(true);
                    }
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate so no more found or cancel broadcasts arrive.
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
