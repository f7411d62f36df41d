// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * A load fills a plain text ad built from the placement id (no images, no rating), on the main
 * looper.
 */
public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    /** The stand-in's ads have no images. */
    public static class Image {
        public String getUrl() {
            return null;
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }
    }

    /** The stand-in's ads have no rating. */
    public static class Rating {
        public double getValue() {
            return 0;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        // Always succeeds and ignores the flag here; the real load can fail through onError.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    void setLoaded() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
    }

    /**
     * Made from the placement id here; the real title is the served ad's.
     */
    public String getAdTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdBody() {
        return loaded ? "Placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    /**
     * Empty here; the real call tracks impressions and clicks on the view.
     */
    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }
}
