package com.ralredex.ads;

import android.content.Context;
import android.view.View;

import com.ralredex.ads.adapter.NativeAdAdapter;

import unnamed.NativeAd2;

/**
 * A native ad of one placement, mediated across the placement's ad sources.
 */
public class NativeAd extends NativeAd2 {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void loadAd() {
        loadAd2();
    }

    public void destroy() {
        destroy2();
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
