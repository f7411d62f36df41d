// Stand-in of the attribution SDK's AppsFlyerLib in package com.appsflyer (not the real thing): its
// calls do nothing and never reach a server.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Obfuscated setter the app calls with a customer id. */
    public void b(Context context, String id) {
    }

    /**
     * Empty here; AppsFlyer's startTracking begins reporting app sessions.
     */
    public void startTracking(Application application, String key) {
    }
}
