/*
 * Adds batch access to the base adapter: after loading, getAds returns the native ads of one
 * request and isLoaded tells whether they are ready.
 */
package com.ralredex.ads.adapter;

import android.content.Context;

import java.util.List;

import unnamed.WeightedPicker;

/**
 * Loads a batch of native ads of one network in one request.
 */
public abstract class NativeAdsManagerAdapter extends BaseAdAdapter {

    /**
     * count is not stored by this class; a subclass that needs it keeps it itself.
     */
    public NativeAdsManagerAdapter(Context context, WeightedPicker adConfig, int count) {
        super(context, adConfig);
    }

    public abstract List<NativeAdAdapter> getAds();

    public abstract boolean isLoaded();
}
