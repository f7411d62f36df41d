// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK: only the members the app calls.
package com.google.android.gms.ads;

/**
 * An ad's size in dp; -1 as the width means the full width.
 */
public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
