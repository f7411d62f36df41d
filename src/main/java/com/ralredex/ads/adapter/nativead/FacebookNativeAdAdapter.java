/*
 * Wraps a single Facebook NativeAd behind the NativeAdAdapter interface. Content getters and view
 * registration are forwarded to that SDK object. A listener turns SDK callbacks into notifyLoaded,
 * notifyOpened or notifyLoadFailed. The public constructor picks a placement from the
 * WeightedPicker and builds its own ad, which loadAd then fetches. The protected constructor wraps
 * an ad that FacebookNativeAdsManagerAdapter has already produced and re-points its callbacks
 * here.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.ralredex.ads.adapter.NativeAdAdapter;

import java.util.List;

import unnamed.Logger;
import unnamed.WeightedPicker;

public class FacebookNativeAdAdapter extends NativeAdAdapter{

    NativeAd nativeAd;

    /**
     * Shared by both constructors, so every wrapped ad reports through the same three notify
     * methods whether this adapter created it or a manager handed it over.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked(Ad ad) {
            Logger.debug( "FacebookNativeAdAdapter", "onAdClicked()");
            // A click on the ad is reported to listeners as the ad being opened.
            notifyOpened();
        }

        @Override
        public void onAdLoaded(Ad ad) {

            Logger.debug( "FacebookNativeAdAdapter", "onAdLoaded()");
            notifyLoaded();
        }

        @Override
        public void onError(Ad ad, AdError error) {

            Logger.debug( "FacebookNativeAdAdapter", "onError() :" + error);
            // Map Facebook error codes to ralredex error types
            int errorType = 0;
            // Error types from the SDK code: NO_FILL gives 3, NETWORK gives 2, LOAD_TOO_FREQUENTLY
            // gives 1. SERVER and INTERNAL keep the initial 0, and any other code falls to the
            // default of -1.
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
    };

    public FacebookNativeAdAdapter(Context context, WeightedPicker conf) {
        super(context, conf);

        // The placement is picked once, so this adapter stays tied to that one placement for its
        // whole life.
        String placementId = conf.pickRandom();
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
    }

    protected FacebookNativeAdAdapter(Context context, WeightedPicker conf, NativeAd nativeAd) {
        super(context, conf);

        this.nativeAd = nativeAd;
        // Setting the listener here makes callbacks from an ad created by a manager reach this
        // adapter instead of the manager.
        nativeAd.setAdListener(adListener);
    }

    protected NativeAd getNativeAd(){
        return nativeAd;
    }

    @Override
    public void destroy() {
        // Any exception is swallowed, including one from a null nativeAd, so destroy never throws
        // to the caller.
        try{
            nativeAd.destroy();
        }catch(Exception e){}
    }

    @Override
    public String getAdBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getAdChoiceLinkUrl() {
        return nativeAd.getAdChoicesLinkUrl();
    }

    @Override
    public View getAdChoicesView(boolean getOnTopEnabled) {
        // Returns null when no ad object is held.
        if ( nativeAd != null ) {
            return new AdChoicesView(context, nativeAd, getOnTopEnabled);
        } else {
            return null;
        }
    }

    @Override
    public int getAdSourceType() {
        // A fixed source-type code; MobVNativeAdAdapter returns 7 instead.
        return 0;
    }

    @Override
    public String getAdSubtitle() {
        return nativeAd.getAdSubtitle();
    }

    @Override
    public String getAdTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getCoverUrl() {
        // Returns null when the SDK reports no cover image; the icon and rating getters below use
        // the same pattern, with 0.0 as the fallback for rating.
        return (nativeAd.getAdCoverImage() != null ? nativeAd.getAdCoverImage().getUrl() : null);
    }

    @Override
    public String getIconUrl() {
        return (nativeAd.getAdIcon() != null ? nativeAd.getAdIcon().getUrl() : null);
    }

    @Override
    public String getLandingUrl() {
        return null;
    }

    @Override
    public double getRating() {
        return (nativeAd.getAdStarRating() != null ? nativeAd.getAdStarRating().getValue() : 0.0d);
    }

    @Override
    public void loadAd() {
        // The base loadAd runs first. The network request is then skipped when the ad is already
        // loaded, so an ad handed over by a manager is not fetched again. A thrown exception is
        // only logged and is not reported as a load failure.
        super.loadAd();
        Logger.debug("FacebookNativeAdAdapter", "loadAd() loaded ?" + nativeAd.isAdLoaded());
        if ( !nativeAd.isAdLoaded() ) {
            try{
                nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
            }catch(Exception e){
                Logger.error("FacebookNativeAdAdapter", e.getMessage());
            }
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        nativeAd.registerViewForInteraction(view);

    }

    @Override
    public void registerViewForInteraction(View view, List clickableViews) {
        // The raw clickableViews list is passed through unchanged to the SDK.
        nativeAd.registerViewForInteraction(view, clickableViews);
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
    }

}
