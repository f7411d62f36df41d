// Stand-in of the AppsFlyer attribution SDK's AppsFlyerLib (not the real thing): it only records the
// calls the app makes and never reaches a server.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String customerId;
    public String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Obfuscated setter the app calls with a customer id. */
    public void b(Context context, String id) {
        customerId = id;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }
}
