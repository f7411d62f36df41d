/*
 * Shows a native ad's cover image in a plain ImageView that it adds to the given container, using
 * the Universal Image Loader singleton. The constructor creates and attaches the view, and
 * initializes the loader only if nothing has yet. setNativeAd then loads the ad's cover URL into
 * that view with disk caching. Autoplay is not supported: it always reads false, and setting it
 * does nothing.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ralredex.ads.adapter.MediaViewAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;

import unnamed.Logger;

public class DefaultMediaViewAdapter extends MediaViewAdapter {

    private Context context;
    private ViewGroup container;
    private ImageView imageView;

    public DefaultMediaViewAdapter(ViewGroup viewGroup) {
        context = viewGroup.getContext();
        container = viewGroup;
        imageView = new ImageView(context);
        // Reuses the container's own layout params, so the image follows the same size rules as
        // its container.
        imageView.setLayoutParams(viewGroup.getLayoutParams());
        imageView.setAdjustViewBounds(true);
        container.addView(imageView);

        ImageLoaderConfiguration config;
        // The loader is a process-wide singleton, so it is initialized only once. The disk cache
        // is capped at 50 * 1024 * 1024 = 52,428,800 bytes and 100 files.
        if (!ImageLoader.getInstance().isInited()) {
            config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100)
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    @Override
    public boolean isAutoplay() {
        return false;
    }

    @Override
    public void setAutoplay(boolean autoplay) {
    }

    @Override
    public void setNativeAd(NativeAdAdapter nativeAd) {
        //Load image
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        Logger.debug("DefaultMediaViewAdapter", "load cover");
        // Each call loads into the same ImageView, replacing any earlier cover. EXACTLY decodes
        // the image scaled to the view's target size.
        ImageLoader.getInstance().displayImage(nativeAd.getCoverUrl(), imageView, displayImageOptions);
    }
}
