/*
 * Device admin receiver that reports activation and deactivation to analytics and supplies the
 * text shown when the user asks to deactivate it. Every broadcast it gets also starts
 * StartUpService. It shows the speed floating window under the same conditions as the app's other
 * BroadcastReceiver.
 */
package com.melnovio.netmaster.app.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.startUp.StartUpService;

public class deviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.wfsdk_device_admin_disable);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AnalyticsManager.getInstance().reportDeviceAdmin("disable");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        AnalyticsManager.getInstance().reportDeviceAdmin("enable");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so device admin callbacks such as onEnabled fire before the
        // start-up work.
        super.onReceive(context, intent);
        context.startService(new Intent(context, StartUpService.class));
        if (CommonUtils.isOfficialPackage()) {
            if (CommonUtils.isShowFloating() && !CommonUtils.isEnabled()) {
                SpeedFloatingWindow.getInstance().show();
            }
        }
    }
}
