// Stand-in of the crash reporting SDK's CrabSDK in package com.baidu.crabsdk (not the real thing): init does nothing.
package com.baidu.crabsdk;

import android.app.Application;

public class CrabSDK {

    /**
     * Empty here; the real CrabSDK.init sets up crash reporting.
     */
    public static void init(Application application, String key) {
    }
}
