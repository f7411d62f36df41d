/*
 * Hosts a native ad's media inside a frame layout by handing it to a media adapter chosen per ad.
 * setNativeAd picks an adapter class name from the ad's source type. It loads that class by
 * reflection, constructs it with this view as its container, and keeps it for later ads of the
 * same kind. The autoplay flag is stored here, so it can also reach an adapter created after
 * setAutoplay was called.
 */
package com.ralredex.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralredex.ads.adapter.MediaViewAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;

import unnamed.Logger;

/**
 * Shows a native ad's media: the network's own media view for source type 0, the cover image
 * otherwise. The media adapters are looked up by name.
 */
public class MediaView extends FrameLayout {

    private static final String FACEBOOK_ADAPTER = "com.ralredex.ads.adapter.nativead.FacebookMediaViewAdapter";
    private static final String DEFAULT_ADAPTER = "com.ralredex.ads.adapter.nativead.DefaultMediaViewAdapter";

    private MediaViewAdapter adapter;
    private boolean autoplay;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
        if (adapter != null) {
            adapter.setAutoplay(autoplay);
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        NativeAdAdapter nativeAdAdapter = nativeAd.getAdapter();
        if (nativeAdAdapter == null) {
            return;
        }
        String name = nativeAdAdapter.getAdSourceType() == 0 ? FACEBOOK_ADAPTER : DEFAULT_ADAPTER;
        // An adapter of the same class is reused. Switching to the other kind first removes the
        // child views, so the old media view does not stay under the new one.
        if (adapter == null || !adapter.getClass().getName().equals(name)) {
            removeAllViews();
            try {
                adapter = (MediaViewAdapter) Class.forName(name).getConstructor(ViewGroup.class).newInstance(this);
            } catch (Exception e) {
                Logger.error("MediaView", "Failed to load " + name + ": " + e);
                // Clearing the field means the next call repeats the lookup instead of using a
                // stale adapter.
                adapter = null;
                return;
            }
        }
        // Reapplied on every call, because setAutoplay may have run while no adapter existed.
        adapter.setAutoplay(autoplay);
        adapter.setNativeAd(nativeAdAdapter);
    }
}
