// Stand-in of GoogleAnalytics in package com.google.android.gms.analytics (not the real thing): it hands out recording Trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores configResId here; Google Analytics sets the tracker up from that resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
