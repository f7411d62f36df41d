/*
 * Fetches a loaded native ad's media ahead of display, given a context.
 */
package com.ralredex.ads.adapter;

import android.content.Context;

/**
 * Preloads the media of a loaded native ad.
 */
public abstract class MediaViewPreloadAdapter {

    public abstract void preload(Context context, NativeAdAdapter nativeAd);
}
