/*
 * Extends the base adapter with the fields of a native ad and with view registration. Once a
 * mediator has loaded an adapter, NativeAdCore's getters delegate to these methods. MediaView
 * chooses its media adapter from getAdSourceType: 0 gets the network media view, anything else the
 * default one.
 */
package com.ralredex.ads.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import unnamed.WeightedPicker;

/**
 * One native ad of a network. Source types are the ids NativeAdFactory registers (0, 3, 5 to 9).
 */
public abstract class NativeAdAdapter extends BaseAdAdapter {

    public NativeAdAdapter(Context context, WeightedPicker adConfig) {
        super(context, adConfig);
    }

    public abstract int getAdSourceType();

    public abstract String getAdBody();

    public abstract String getAdChoiceLinkUrl();

    public abstract String getAdSubtitle();

    public abstract String getAdTitle();

    public abstract String getCallToAction();

    public abstract String getCoverUrl();

    public abstract String getIconUrl();

    public abstract String getLandingUrl();

    public abstract double getRating();

    public abstract void registerViewForInteraction(View view);

    /**
     * clickableViews is a raw List passed through unchanged from
     * NativeAdCore.registerViewWithClickables.
     */
    public abstract void registerViewForInteraction(View view, List clickableViews);

    public abstract void unregisterView();

    /**
     * The network's ad choices view, or null when it has none.
     */
    public View getAdChoicesView(boolean isClickable) {
        // A network that has an ad choices view overrides this; the default returns null.
        return null;
    }
}
