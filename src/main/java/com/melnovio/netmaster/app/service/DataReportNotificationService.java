/*
 * Shows a daily mobile-data report as this service's foreground notification. onCreate registers a
 * traffic listener whose onDailyReport callbacks go to updateNotification. updateNotification
 * fills a reused RemoteViews layout with the formatted usage and up to three app icons, then calls
 * startForeground with id 3. A "cancel_data_report_notification" broadcast removes the
 * notification while the service keeps running.
 */
package com.melnovio.netmaster.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.DailyTrafficActivity;
import com.melnovio.netmaster.app.traffic.TrafficListener;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.analytics.AnalyticsManager;

public class DataReportNotificationService extends Service {
    private final String TAG = "DataReportNotificationService";
    private Context context;
    private RemoteViews remoteViews;
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * Converts an icon to a Bitmap for RemoteViews. A BitmapDrawable hands back its own bitmap,
     * and any other drawable is drawn once onto a new bitmap of its intrinsic size. A drawable
     * reporting no intrinsic size (zero or negative width or height) yields null.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Translucent drawables get ARGB_8888 so alpha survives, while fully opaque ones use
            // RGB_565, which has no alpha channel and takes half the memory.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Reports of under 1024 bytes, or with no icon array, are ignored, so usage 1023 leaves any
     * current notification untouched. icons is read at indexes 0 to 2, so a shorter array throws
     * inside the try and nothing is posted.
     */
    public void updateNotification(long usage, Drawable[] icons) {
        if (usage >= 1024 && icons != null) {
            String usageText = Formatter.formatFileSize(context, usage);
            AnalyticsManager.getInstance().reportDailyTraffic("notify in", usageText);
            // 设置点击事件
            Intent contentIntent = new Intent(context, DailyTrafficActivity.class);
            contentIntent.setAction("notification");

            // The layout is inflated once and reused, so later reports only overwrite the title
            // and icons. An icon slot whose entry is null keeps the bitmap from an earlier report.
            if (remoteViews == null) {
                // 设置自定义View中的内容
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.wfsdk_datareport_notification);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means the detail button and the notification
            // body share one PendingIntent, refreshed on each update.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.wfsdk_detail, pendingIntent);

            try {
                String title = getString(R.string.wfsdk_datareport_notification_title, usageText);
                remoteViews.setTextViewText(R.id.rcmd_notif_title, title);
                if (icons[0] != null) {
                    remoteViews.setImageViewBitmap(R.id.rcmd_notif_app1, toBitmap(icons[0]));
                }
                if (icons[1] != null) {
                    remoteViews.setImageViewBitmap(R.id.rcmd_notif_app2, toBitmap(icons[1]));
                }
                if (icons[2] != null) {
                    remoteViews.setImageViewBitmap(R.id.rcmd_notif_app3, toBitmap(icons[2]));
                }

                // 创建通知对象
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.wfsdk_ic_48)
                        .setContentTitle(title)
                        .setContentText("")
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
                int id = 3;
                // Id 3 keeps this notification apart from the other services' ids 1 and 2, and
                // posting again with id 3 replaces the previous report.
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
        super.onCreate();
        context = this;
        // Nothing is shown until TrafficManager fires onDailyReport on this listener.
        TrafficManager.getInstance(context).setTrafficListener(new TrafficListener() {
            @Override
            public void onDailyReport(long usage, Drawable[] icons) {
                updateNotification(usage, icons);
            }
        });

        filter = new IntentFilter();
        filter.addAction("cancel_data_report_notification");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // stopForeground(true) drops the notification, but the service keeps running and
                // the next report posts it again.
                if (intent.getAction() != null && intent.getAction().contentEquals("cancel_data_report_notification")) {
                    stopForeground(true);
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        TrafficManager.getInstance(context).release();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The start
        // intent is ignored, so a null intent on restart is harmless.
        return START_STICKY;
    }
}
