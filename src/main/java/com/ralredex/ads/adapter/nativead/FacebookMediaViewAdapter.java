/*
 * Renders a Facebook native ad in a MediaView that it places into the given container. setNativeAd
 * acts only on FacebookNativeAdAdapter instances: it clears the container, sizes the MediaView,
 * adds it and hands it the SDK native ad. The autoplay getter and setter pass straight through to
 * the MediaView.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.facebook.ads.MediaView;
import com.ralredex.ads.adapter.MediaViewAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;

public class FacebookMediaViewAdapter extends MediaViewAdapter {
    private static final String TAG = FacebookMediaViewAdapter.class.getSimpleName();

    private MediaView mediaView;

    private Context context;
    private ViewGroup container;
    public FacebookMediaViewAdapter(ViewGroup viewGroup) {
        context = viewGroup.getContext();
        container = viewGroup;
        mediaView = new MediaView(context);
    }

    @Override
    public boolean isAutoplay() {
        return mediaView.isAutoplay();
    }

    @Override
    public void setAutoplay(boolean autoplay) {
        mediaView.setAutoplay(autoplay);
    }

    @Override
    public void setNativeAd(NativeAdAdapter nativeAd) {
        // Any other adapter type is ignored, and the container is left as it was.
        if (nativeAd instanceof FacebookNativeAdAdapter) {
            com.facebook.ads.NativeAd fbNativeAd = ((FacebookNativeAdAdapter)nativeAd).getNativeAd();
            // Clearing first keeps a single MediaView in the container across repeated calls.
            container.removeAllViews();
            int videoWidth;
            int videoHeight;
            DisplayMetrics displayMetrics;
            if (container.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Scale the cover to the container width, capped at a third of the screen height
                com.facebook.ads.NativeAd.Image coverImage = fbNativeAd.getAdCoverImage();
                videoWidth = coverImage.getWidth();
                videoHeight = coverImage.getHeight();
                displayMetrics = context.getResources().getDisplayMetrics();
                int mediaWidth;
                // Before layout the container width is 0, so the full screen width is used
                // instead.
                if (container.getWidth() > 0) {
                    mediaWidth = container.getWidth();
                } else {
                    mediaWidth = displayMetrics.widthPixels;
                }
                // Keeps the cover's aspect ratio. For example, a 1200x628 cover in a 1080 px wide
                // container gives 628 * 1080 / 1200 = 565 px; with a 1920 px screen the cap is
                // 640, so 565 stays.
                int mediaHeight = (int) (videoHeight * ((double) mediaWidth / videoWidth));
                int cappedMediaHeight = Math.min(mediaHeight, displayMetrics.heightPixels / 3);
                mediaView.setLayoutParams(new ViewGroup.LayoutParams(mediaWidth, cappedMediaHeight));
            } else {
                // With a fixed or match_parent container height, the MediaView simply fills the
                // container.
                mediaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.addView(mediaView);
            mediaView.setNativeAd(fbNativeAd);
        }
    }
}
