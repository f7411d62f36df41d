// Stand-in of the ad SDK in package com.mobvista.msdk.out, not the real SDK: only the members the app calls.
package com.mobvista.msdk.out;

/**
 * One loaded ad.
 */
public class Campaign {

    private final String appName;
    private final String appDesc;

    public Campaign(String appName, String appDesc) {
        this.appName = appName;
        this.appDesc = appDesc;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAdCall() {
        return "Open";
    }

    public String getImageUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public double getRating() {
        return 0;
    }
}
