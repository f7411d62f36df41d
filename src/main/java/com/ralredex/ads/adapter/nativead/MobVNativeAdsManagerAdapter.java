/*
 * Loads up to count campaigns with one MvNativeHandler and wraps each as a managed
 * MobVNativeAdAdapter sharing that handler. The constructor sets ad_num to count and attaches the
 * listener, and loadAd starts the request. On success the adapters list is rebuilt and the loaded
 * flag is set. Clicks are fanned out to the children, each of which checks whether the campaign is
 * its own. destroy releases the one handler every child uses.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.NativeAdAdapter;
import com.ralredex.ads.adapter.NativeAdsManagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.Logger;
import unnamed.WeightedPicker;

public class MobVNativeAdsManagerAdapter extends NativeAdsManagerAdapter {

    private MvNativeHandler nativeHandler;
    private List<NativeAdAdapter> adapters = new ArrayList<NativeAdAdapter>();
    /**
     * Tracked here rather than asked of the SDK. It becomes true on the first non-empty load and
     * is cleared only by destroy.
     */
    private boolean loaded;
    private int count;

    private MvNativeHandler.NativeAdListener adsListener = new MvNativeHandler.NativeAdListener() {
        public void onAdLoaded(List<Campaign> list, int template) {
            Logger.debug("FacebookNativeAdsManagerAdapter", "onLoaded()");
            if ( list != null && !list.isEmpty() ) {
                adapters.clear();

                // Caps the wrap at count. For example, with count 3 a list of 5 campaigns gives 3
                // adapters, and a list of 2 gives 2.
                for (int i = 0; i < list.size() && adapters.size() < count; ++i) {
                    Campaign c = list.get(i);
                    Logger.debug("FacebookNativeAdsManagerAdapter", "onAdLoaded() campaign:" + c);
                    adapters.add(
                            new MobVNativeAdAdapter(context, nativeHandler, adConfig, c));
                }
                Logger.debug("FacebookNativeAdsManagerAdapter", "onAdsLoaded() nativeAdsList size:" + adapters.size());
                loaded = true;
                notifyLoaded();
            }else{
                // A null or empty list is a failure of type 0, and the previous adapters list is
                // left as it was.
                notifyLoadFailed(new AdError(0));
            }
        };

        @Override
        public void onAdLoadError(String message) {

            Logger.debug("FacebookNativeAdsManagerAdapter", "onError() :" + message);
            notifyLoadFailed(new AdError(0));
        }

        @Override
        public void onAdFramesLoaded(List<Frame> frames) {
        }

        @Override
        public void onAdClick(Campaign campaign) {
            Logger.debug("FacebookNativeAdsManagerAdapter", "onAdClicked()");
            if ( campaign != null ) {
                // Forward the click to the adapter that holds this campaign
                for ( NativeAdAdapter adapter : adapters ) {
                    // Only MobVNativeAdAdapter children can match a campaign; any other adapter
                    // type is skipped.
                    if ( adapter instanceof MobVNativeAdAdapter ) {
                        ((MobVNativeAdAdapter) adapter).onCampaignClick(campaign);
                    }
                }
            }
        }
    };

    public MobVNativeAdsManagerAdapter(Context context, WeightedPicker conf, int count) {
        super(context, conf, count);

        String unitId = conf.pickRandom();
        Logger.debug("FacebookNativeAdsManagerAdapter", "MobV placement id:" + unitId + ", Count:" + count);
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(unitId);
        // Asks the SDK for as many ads as this manager will keep.
        properties.put("ad_num", count);
        nativeHandler = new MvNativeHandler(properties, context);
        nativeHandler.setAdListener(adsListener);
        this.count = count;
        loaded = false;
    }

    @Override
    public void destroy() {
        if ( nativeHandler != null ) {
            nativeHandler.release();
        }
        nativeHandler = null;
        // The adapters list is not cleared, so getAds still returns the last batch after destroy.
        count = 0;
        loaded = false;
    }

    @Override
    public List<NativeAdAdapter> getAds() {
        return adapters;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        Logger.debug("FacebookNativeAdsManagerAdapter", "loadAd()");
        try{
            // After destroy the handler is null, so loadAd does nothing. A thrown exception is
            // reported as a load failure of type 0.
            if ( nativeHandler != null ) {
                nativeHandler.load();
            }
        }catch(Exception e){
            notifyLoadFailed(new AdError(0));
        }
    }
}
