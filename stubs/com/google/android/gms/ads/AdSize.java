// Stand-in of the ad SDK in package com.google.android.gms.ads, not the real SDK: only the members the app calls.
package com.google.android.gms.ads;

/**
 * An ad's size in dp; -1 as the width means the full width.
 */
public class AdSize {

    /**
     * Drops both values here; AdMob's AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
