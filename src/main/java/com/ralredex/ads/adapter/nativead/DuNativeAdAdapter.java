/*
 * Adapts a single SDK native ad handle to NativeAdAdapter. The constructor parses the picked
 * config value as an integer id, creates the handle, attaches the listener and starts a prefetch.
 * loadAd calls load only when the handle reports no loaded ad. Every getter and view registration
 * delegates straight to the handle, and the listener maps loads, clicks and errors onto base class
 * notifications.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.View;

import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.NativeAdAdapter;

import java.util.List;

import unnamed.AdFailure;
import unnamed.Logger;
import unnamed.NativeAdHandle;
import unnamed.NativeAdsListener;
import unnamed.WeightedPicker;

public class DuNativeAdAdapter extends NativeAdAdapter {

    NativeAdHandle nativeAd;

    public DuNativeAdAdapter(Context context, WeightedPicker config) {
        super(context, config);
        // The picked value must be a decimal integer string; otherwise Integer.valueOf throws and
        // construction fails.
        nativeAd = new NativeAdHandle(context, Integer.valueOf(config.pickRandom()), 1);
        // adListener is a field initializer, which runs before this constructor body, so it is
        // non-null here.
        nativeAd.setListener(adListener);
        nativeAd.prefetch();
    }

    @Override
    public void destroy() {
        // Needs no null check, because the constructor either sets nativeAd or throws.
        nativeAd.destroy();
    }

    @Override
    public int getAdSourceType() {
        return 3;
    }

    @Override
    public String getAdBody() {
        return nativeAd.getBody();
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
        return nativeAd.getTitle();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getCallToAction();
    }

    @Override
    public String getCoverUrl() {
        return nativeAd.getCoverUrl();
    }

    @Override
    public String getIconUrl() {
        return nativeAd.getIconUrl();
    }

    @Override
    public String getLandingUrl() {
        return null;
    }

    @Override
    public double getRating() {
        return nativeAd.getRating();
    }

    @Override
    public void loadAd() {
        super.loadAd();
        Logger.debug("DuNativeAdAdapter", "loadAd() loaded ?" + nativeAd.isAdLoaded());
        if (!nativeAd.isAdLoaded()) {
            try {
                // Only an IllegalStateException from load is caught, logged and dropped; other
                // exceptions propagate to the caller.
                nativeAd.load();
            } catch (IllegalStateException e) {
                Logger.error("DuNativeAdAdapter", e.getMessage());
            }
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewForInteraction(View view, List list) {
        nativeAd.registerViewForInteraction(view, list);
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
    }


    NativeAdsListener adListener = new NativeAdsListener() {
        @Override
        public void onAdLoaded(NativeAdHandle nativeAdHandle) {
            Logger.debug("DuNativeAdAdapter", "onAdLoaded()");
            notifyLoaded();
        }

        @Override
        public void onClick(NativeAdHandle nativeAdHandle) {
            Logger.debug("DuNativeAdAdapter", "onAdClicked()");
            // A click is reported as opened; there is no separate click notification.
            notifyOpened();
        }

        @Override
        public void onError(NativeAdHandle nativeAdHandle, AdFailure adFailure) {
            // Starts at 0 so that codes 2000 and 2001, which break without assigning, report 0.
            // Codes 1000, 1001 and 1002 map to 2, 3 and 1, and any other code maps to -1.
            int errorCode = 0;
            Logger.debug("DuNativeAdAdapter", "onError() :" + adFailure);
            // Map SDK error codes to ralredex error codes
            switch (adFailure.getErrorCode()) {
                case 1000:
                    errorCode = 2;
                    break;
                case 1001:
                    errorCode = 3;
                    break;
                case 1002:
                    errorCode = 1;
                    break;
                case 2000:
                case 2001:
                    break;
                default:
                    errorCode = -1;
                    break;
            }
            notifyLoadFailed(new AdError(errorCode));
        }
    };
}
