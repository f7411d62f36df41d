/*
 * Adds loaded and shown queries to the base adapter for full-screen ads, so callers can check
 * state around show().
 */
package com.ralredex.ads.adapter;

import android.content.Context;

import unnamed.WeightedPicker;

/**
 * A full-screen ad of one network; show() displays it once loaded.
 */
public abstract class InterstitialAdAdapter extends BaseAdAdapter {

    public InterstitialAdAdapter(Context context, WeightedPicker adConfig) {
        super(context, adConfig);
    }

    public abstract boolean isLoaded();

    public abstract boolean isShown();
}
