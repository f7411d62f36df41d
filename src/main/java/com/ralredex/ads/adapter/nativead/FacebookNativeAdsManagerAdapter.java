/*
 * Loads a batch of Facebook native ads through one NativeAdsManager and exposes each one as a
 * FacebookNativeAdAdapter. The constructor creates the manager with a picked placement and the
 * requested count. loadAd starts a fetch only when the manager is not already loaded. On success
 * the listener drains the manager into the adapters list, capped at count, and then calls
 * notifyLoaded. Errors are mapped to the same error types as in FacebookNativeAdAdapter.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ralredex.ads.adapter.NativeAdAdapter;
import com.ralredex.ads.adapter.NativeAdsManagerAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.WeightedPicker;

public class FacebookNativeAdsManagerAdapter extends NativeAdsManagerAdapter {

    /**
     * This is the live list that getAds returns. Each successful load clears and refills it, so
     * callers holding it see the change.
     */
    List<NativeAdAdapter> adapters = new ArrayList<NativeAdAdapter>();
    NativeAdsManager.Listener adsListener = new NativeAdsManager.Listener() {

        @Override
        public void onAdError(AdError error) {
            Logger.debug( "FacebookNativeAdsManagerAdapter", "onError() :" + error + "," + error.getErrorMessage());
            // Map Facebook error codes to ralredex error types
            int errorType = 0;
            // NO_FILL gives 3, NETWORK gives 2, LOAD_TOO_FREQUENTLY gives 1, SERVER and INTERNAL
            // give 0, and any other code gives -1.
            switch (error.getErrorCode()){
                case AdError.NO_FILL_ERROR_CODE:
                    errorType = 3;
                    break;
                case AdError.NETWORK_ERROR_CODE:
                    errorType = 2;
                    break;
                case AdError.SERVER_ERROR_CODE:
                case AdError.INTERNAL_ERROR_CODE:
                    break;
                case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                    errorType = 1;
                    break;
                default:
                    errorType = -1;
                    break;
            }
            notifyLoadFailed(new com.ralredex.ads.AdError(errorType));
        }

        @Override
        public void onAdsLoaded() {
            Logger.debug( "FacebookNativeAdsManagerAdapter", "onAdsLoaded()");
            // Clearing first makes a repeated load replace the previous batch rather than append
            // to it.
            adapters.clear();
            NativeAd nativeAd;
            // Pulls ads until the manager returns null or count is reached. For example, with
            // count 5 and three ads available the list ends with 3; with count 2 and more
            // available it stops at 2. The do-while always asks for at least one ad.
            do{
                nativeAd = adsManager.nextNativeAd();
                Logger.debug( "FacebookNativeAdsManagerAdapter", "onAdsLoaded() nativeAd:" + nativeAd);
                if ( nativeAd != null ) {
                    // The protected constructor re-targets each ad's listener, so later clicks and
                    // errors for that ad go to its own adapter.
                    adapters.add(new FacebookNativeAdAdapter(context, adConfig, nativeAd));
                }
            }while(nativeAd != null && adapters.size() < count);
            Logger.debug("FacebookNativeAdsManagerAdapter", "onAdsLoaded() nativeAdsList size:" + adapters.size());
            // Called after every drain, including one that yielded no ads.
            notifyLoaded();
        }
    };

    NativeAdsManager adsManager;
    /**
     * Read by onAdsLoaded as the cap. It is assigned after the manager is built, before any load
     * can complete.
     */
    int count;

    public FacebookNativeAdsManagerAdapter(Context context, WeightedPicker conf, int count) {
        super(context, conf, count);
        Logger.debug("FacebookNativeAdsManagerAdapter", "key:" + conf.pickRandom() + ", Count:" + count);
        adsManager = new NativeAdsManager(context, conf.pickRandom(), count);
        adsManager.setListener(adsListener);
        this.count = count;
    }

    @Override
    public void destroy() {
    }

    @Override
    public List<NativeAdAdapter> getAds() {
        return adapters;
    }

    @Override
    public boolean isLoaded() {
        // Loaded state comes from the SDK manager, not from whether the adapters list is filled.
        return adsManager.isLoaded();
    }

    @Override
    public void loadAd() {
        super.loadAd();
        Logger.debug("FacebookNativeAdsManagerAdapter", "loadAd() loaded ?" + this.adsManager.isLoaded());
        if ( !this.adsManager.isLoaded()) {
            try{
                this.adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
                Logger.debug("FacebookNativeAdsManagerAdapter", "loadAd() nativeAdManager load ad!");
            }catch(Exception e){
                Logger.error("FacebookNativeAdsManagerAdapter", e.getMessage());
            }
        }
    }

}
