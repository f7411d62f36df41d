/*
 * Renders a native ad's media. Subclasses need a public constructor taking a ViewGroup, because
 * MediaView creates them by reflection.
 */
package com.ralredex.ads.adapter;

/**
 * Puts a native ad's media into a MediaView's container.
 */
public abstract class MediaViewAdapter {

    public abstract boolean isAutoplay();

    public abstract void setAutoplay(boolean autoplay);

    public abstract void setNativeAd(NativeAdAdapter nativeAd);
}
