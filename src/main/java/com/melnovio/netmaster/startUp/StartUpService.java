/*
 * A sticky background service whose onCreate starts the three notification services, registers the
 * traffic receiver and initialises the usage window. Later start requests reach only
 * onStartCommand, so starts from several sources repeat none of that work. The receiver handle
 * lives from onCreate until onDestroy unregisters it.
 */
package com.melnovio.netmaster.startUp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;

import com.melnovio.netmaster.app.service.DataReportNotificationService;
import com.melnovio.netmaster.app.service.WifiFreeAPNotificationService;
import com.melnovio.netmaster.app.service.WifiNotificationService;
import com.melnovio.netmaster.app.traffic.TrafficBroadCastReceiver;
import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.app.window.TrafficUsageWindow;
import com.melnovio.netmaster.util.CommonUtils;

/**
 * Background start of everything nothing else starts: the notification services, the traffic
 * receiver, the usage window and, as the settings say, the floating window. Started by the
 * application, the keep-alive receivers and the daemon; the work is done once, when it is created.
 */
public class StartUpService extends Service {
    /**
     * Kept so that onDestroy unregisters exactly the instance that register returned in onCreate.
     */
    private BroadcastReceiver trafficReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, WifiNotificationService.class));
        startService(new Intent(this, WifiFreeAPNotificationService.class));
        startService(new Intent(this, DataReportNotificationService.class));
        trafficReceiver = TrafficBroadCastReceiver.register(this);
        TrafficUsageWindow.getInstance().init(getApplicationContext());
        // The floating window is shown only for the official package, with show_floating on
        // (default true) and the enabled flag off (default false), so with default settings it
        // appears.
        if (CommonUtils.isOfficialPackage()) {
            if (CommonUtils.isShowFloating() && !CommonUtils.isEnabled()) {
                SpeedFloatingWindow.getInstance().show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it for memory, which
        // runs onCreate again and so the whole start-up sequence.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(trafficReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients can only start it.
        return null;
    }
}
