// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * The network's media view; the stand-in's ads have no media, so it stays empty.
 */
public class MediaView extends View {

    private boolean autoplay;

    public MediaView(Context context) {
        super(context);
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * Empty here; Audience Network's MediaView renders the ad's media.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
