// Stand-in of Baidu's crash reporting SDK CrabSDK (not the real thing): init only records the key.
package com.baidu.crabsdk;

import android.app.Application;

public class CrabSDK {
    public static String appKey;

    public static void init(Application application, String key) {
        appKey = key;
    }
}
