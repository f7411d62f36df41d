/*
 * On any broadcast it is registered for, starts StartUpService. In the official package, when
 * floating display is on but CommonUtils.isEnabled() is false, it also shows the speed floating
 * window.
 */
package com.melnovio.netmaster.app.service;

import android.content.Context;
import android.content.Intent;

import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.startUp.StartUpService;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is caught and ignored, so onReceive always returns normally.
        try {
            if(context != null) {
                context.startService(new Intent(context, StartUpService.class));
            }

            if (CommonUtils.isOfficialPackage()) {
                if (CommonUtils.isShowFloating() && !CommonUtils.isEnabled()) {
                    SpeedFloatingWindow.getInstance().show();
                }
            }
        } catch (Exception e) {

        }
    }
}
