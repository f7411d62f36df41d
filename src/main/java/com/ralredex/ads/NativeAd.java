/*
 * Gives the app a native ad API for one placement by forwarding each call to NativeAdCore's
 * loading, teardown, view registration and ad choices lookup. getAdapter is overridden in this
 * package, and that override is what lets MediaView call it.
 */
package com.ralredex.ads;

import android.content.Context;
import android.view.View;

import com.ralredex.ads.adapter.NativeAdAdapter;

import unnamed.NativeAdCore;

/**
 * A native ad of one placement, mediated across the placement's ad sources.
 */
public class NativeAd extends NativeAdCore {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void loadAd() {
        startLoad();
    }

    public void destroy() {
        destroyLoaders();
    }

    public void registerViewForInteraction(View view) {
        registerView(view);
    }

    public View getAdChoiceView(boolean isClickable) {
        return getAdChoicesView(isClickable);
    }

    @Override
    protected NativeAdAdapter getAdapter() {
        return super.getAdapter();
    }
}
