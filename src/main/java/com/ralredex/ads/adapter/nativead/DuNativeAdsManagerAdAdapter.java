/*
 * Loads a batch of native ads through an SDK manager and exposes each one as its own
 * NativeAdAdapter. The constructor creates the manager from the picked config value parsed as an
 * integer, attaches the listener and prefetches; loadAd calls load only while the loaded flag is
 * false. On success, the listener rebuilds the ads list by wrapping non-null items in
 * DuNativeAdsManagerDataAdapter, up to count of them, and sets loaded. An error clears loaded.
 * destroy clears the flag, detaches the listener and destroys the manager.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;

import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.NativeAdAdapter;
import com.ralredex.ads.adapter.NativeAdsManagerAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdFailure;
import unnamed.Logger;
import unnamed.NativeAdItem;
import unnamed.NativeAdsManager;
import unnamed.NativeAdsManagerListener;
import unnamed.WeightedPicker;

public class DuNativeAdsManagerAdAdapter extends NativeAdsManagerAdapter {

    /**
     * Set only by a successful load callback and cleared by errors and destroy; it decides whether
     * loadAd requests again.
     */
    boolean loaded;
    int count;
    NativeAdsManager manager;
    /**
     * getAds returns this same list instance, and each load clears and refills it in place, so
     * callers holding it see it change.
     */
    List<NativeAdAdapter> ads = new ArrayList<NativeAdAdapter>();

    public DuNativeAdsManagerAdAdapter(Context context, WeightedPicker config, int count) {
        super(context, config, count);
        Logger.debug("DuNativeAdsManagerAdAdapter", "key:" + config.pickRandom() + ", Count:" + count);

        // The picked value must parse as a decimal integer, or construction throws.
        this.manager = new NativeAdsManager(context, Integer.valueOf(config.pickRandom()), count);
        this.manager.setListener(this.adListener);
        this.manager.prefetch();
        this.count = count;
        this.loaded = false;
    }

    @Override
    public void destroy() {
        this.loaded = false;
        // The listener is detached before destroy, so the manager no longer holds this adapter's
        // listener.
        this.manager.setListener(null);
        this.manager.destroy();
    }

    @Override
    public List<NativeAdAdapter> getAds() {
        return this.ads;
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        Logger.debug("DuNativeAdsManagerAdAdapter", "loadAd() loaded ?" + this.loaded);
        // After a batch has loaded, further calls do nothing until an error or destroy resets
        // loaded.
        if (!this.loaded) {
            try {
                this.manager.load();
                Logger.debug("DuNativeAdsManagerAdAdapter", "loadAd() nativeAdManager load ad!");
            } catch (IllegalStateException e) {
                Logger.error("DuNativeAdsManagerAdAdapter", e.getMessage());
            }
        }
    }

    NativeAdsManagerListener adListener = new NativeAdsManagerListener() {
        @Override
        public void onAdError(AdFailure adFailure) {
            int errorCode = 0;
            Logger.debug("DuNativeAdsManagerAdAdapter", "onError() :" + adFailure);
            // Clearing loaded lets the next loadAd request again. The code mapping below matches
            // DuNativeAdAdapter: 1000, 1001 and 1002 give 2, 3 and 1, 2000 and 2001 keep 0, and
            // others give -1.
            DuNativeAdsManagerAdAdapter.this.loaded = false;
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

        @Override
        public void onAdLoaded(List<NativeAdItem> nativeAdItems) {
            Logger.debug("DuNativeAdsManagerAdAdapter", "onAdsLoaded()");
            DuNativeAdsManagerAdAdapter.this.loaded = true;
            ads.clear();
            // Stops once count adapters exist, and null items use no slot. For example, with count
            // 3 and items a, null, b, c, d, the list becomes a, b, c.
            for (int i = 0; i < nativeAdItems.size() && ads.size() < count; i++) {
                NativeAdItem nativeAd = nativeAdItems.get(i);
                Logger.debug("DuNativeAdsManagerAdAdapter", "onAdsLoaded() nativeAd:" + nativeAd);
                if (nativeAd != null) {
                    // context and adConfig are not declared here; they come from the base class
                    // and are shared with every item adapter.
                    ads.add(new DuNativeAdsManagerDataAdapter(context, adConfig, nativeAd));
                }
            }

            Logger.debug("DuNativeAdsManagerAdAdapter", "onAdsLoaded() nativeAdsList size:" + ads.size());
            notifyLoaded();
        }
    };
}
