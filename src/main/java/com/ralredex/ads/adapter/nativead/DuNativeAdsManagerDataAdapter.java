/*
 * Wraps one item that the ads manager has already loaded as a NativeAdAdapter, so batch results
 * can be used like single native ads. The field getters and view registration delegate to the
 * item. loadAd and show do nothing, because the item arrives loaded. The item listener only
 * reports clicks as opened; the item's error and load callbacks are ignored.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.View;

import com.ralredex.ads.adapter.NativeAdAdapter;

import java.util.List;

import unnamed.AdFailure;
import unnamed.Logger;
import unnamed.NativeAdItem;
import unnamed.NativeAdItemListener;
import unnamed.WeightedPicker;

public class DuNativeAdsManagerDataAdapter extends NativeAdAdapter {

    NativeAdItem nativeAd;

    public DuNativeAdsManagerDataAdapter(Context context, WeightedPicker config, NativeAdItem nativeAdItem) {
        super(context, config);
        this.nativeAd = nativeAdItem;
        // The listener field is initialized before this body runs; setting it on the item routes
        // its clicks to this adapter.
        nativeAdItem.setListener(adListener);
    }

    @Override
    public void destroy() {
        // Destroys the wrapped item, but this adapter stays in the manager adapter's ads list
        // until the next load rebuilds it.
        this.nativeAd.destroy();
    }

    @Override
    public int getAdSourceType() {
        // Returns the same value as DuNativeAdAdapter.
        return 3;
    }

    @Override
    public String getAdBody() {
        return this.nativeAd.getBody();
    }

    @Override
    public String getAdChoiceLinkUrl() {
        return null;
    }

    @Override
    public String getAdSubtitle() {
        return null;
    }

    @Override
    public String getAdTitle() {
        return this.nativeAd.getTitle();
    }

    @Override
    public String getCallToAction() {
        return this.nativeAd.getCallToAction();
    }

    @Override
    public String getCoverUrl() {
        return this.nativeAd.getCoverUrl();
    }

    @Override
    public String getIconUrl() {
        return this.nativeAd.getIconUrl();
    }

    @Override
    public String getLandingUrl() {
        return null;
    }

    @Override
    public double getRating() {
        return this.nativeAd.getRating();
    }

    @Override
    public void loadAd() {

    }

    @Override
    public void registerViewForInteraction(View view) {
        this.nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewForInteraction(View view, List list) {
        this.nativeAd.registerViewForInteraction(view, list);
    }

    @Override
    public void show() {

    }

    NativeAdItemListener adListener = new NativeAdItemListener() {
        @Override
        public void onAdClick() {
            Logger.debug("DuNativeAdsManagerDataAdapter", "onAdClicked()");
            // A click is reported as opened, as in the single-ad adapter.
            notifyOpened();
        }

        @Override
        public void onAdError(AdFailure adFailure) {

        }

        @Override
        public void onAdLoaded(NativeAdItem item) {

        }

    };

    @Override
    public void unregisterView() {
        this.nativeAd.unregisterView();
    }
}
