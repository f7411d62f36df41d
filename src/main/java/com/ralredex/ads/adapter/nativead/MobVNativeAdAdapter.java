/*
 * Wraps one MvNativeHandler campaign as a NativeAdAdapter, in one of two modes. In standalone mode
 * (public constructor) it owns a handler configured for a single ad, loads it and keeps the first
 * campaign returned. In managed mode (protected constructor) it shares a handler owned by
 * MobVNativeAdsManagerAdapter and receives its campaign at construction. A managed instance never
 * loads or releases that handler, and clicks reach it through onCampaignClick. Content getters
 * read from the campaign and return null or 0 when it is absent.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.View;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.NativeAdAdapter;

import java.util.List;
import java.util.Map;

import unnamed.Logger;
import unnamed.WeightedPicker;

public class MobVNativeAdAdapter extends NativeAdAdapter{

    private Campaign campaign;
    /**
     * True only for instances built by the manager; it turns off loading and releasing the handler
     * they share.
     */
    private boolean managed = false;
    private MvNativeHandler nativeHandler;
    /**
     * Set only by the two-argument registerViewForInteraction, so unregisterView acts only after
     * that overload has been used.
     */
    private View adView;

    private MvNativeHandler.NativeAdListener adListener = new MvNativeHandler.NativeAdListener() {
        @Override
        public void onAdClick(Campaign clicked) {
            Logger.debug("MobVNativeAdAdapter", "onAdClicked()");
            notifyOpened();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> frames) {
        }

        @Override
        public void onAdLoadError(String message) {
            Logger.debug("MobVNativeAdAdapter", "onError() :" + message);
            // Every load error is reported as error type 0, whatever the message.
            notifyLoadFailed(new AdError(0));
        }

        @Override
        public void onAdLoaded(List<Campaign> campaigns, int template) {
            Logger.debug("MobVNativeAdAdapter", "onLoaded()");
            // Only the first campaign is kept. A null or empty list counts as a failure with type
            // 0.
            if ( campaigns != null && !campaigns.isEmpty() ) {
                campaign = campaigns.get(0);
                notifyLoaded();
            }else{
                notifyLoadFailed(new AdError(0));
            }
        }
    };

    public MobVNativeAdAdapter(Context context, WeightedPicker conf) {
        super(context, conf);

        String unitId = conf.pickRandom();
        Logger.debug("MobVNativeAdAdapter", "MobV placement id: " + unitId);
        Map<String, Object> properties = MvNativeHandler.getNativeProperties(unitId);
        // ad_num 1 requests a single ad for this standalone handler.
        properties.put("ad_num", 1);
        nativeHandler = new MvNativeHandler(properties, context);
        nativeHandler.setAdListener(adListener);
        this.campaign = null;
    }

    /**
     * No listener is attached here; the manager's listener forwards clicks through
     * onCampaignClick.
     */
    protected MobVNativeAdAdapter(Context context, MvNativeHandler nativeHandler, WeightedPicker conf, Campaign campaign) {
        super(context, conf);
        Logger.debug("MobVNativeAdAdapter", "create instance for NativeAdsManager");
        this.nativeHandler = nativeHandler;
        this.campaign = campaign;
        managed = true;
    }

    protected void onCampaignClick(Campaign clicked){
        if ( nativeHandler != null && this.campaign != null && clicked != null ) {
            // Compares by reference. The manager calls this on every child, and only the adapter
            // holding that exact campaign object fires notifyOpened.
            if ( campaign == clicked ) {
                Logger.debug("MobVNativeAdAdapter", "post open message. The ad title is: " + campaign.getAppName());
                notifyOpened();
            }
        }
    }

    @Override
    public void destroy() {
        // A managed instance leaves the shared handler alone, since MobVNativeAdsManagerAdapter
        // releases it in its own destroy.
        if ( nativeHandler != null && !managed ) {
            nativeHandler.release();
        }
        // Nulling these makes the getters return null or 0 afterwards and turns the register and
        // unregister calls into no-ops.
        nativeHandler = null;
        campaign = null;
        adView = null;
    }

    @Override
    public String getAdBody() {
        return (campaign != null ? campaign.getAppDesc() : null);
    }

    @Override
    public String getAdChoiceLinkUrl() {
        return null;
    }

    @Override
    public int getAdSourceType() {
        // A fixed source-type code; FacebookNativeAdAdapter returns 0.
        return 7;
    }

    @Override
    public String getAdSubtitle() {
        return null;
    }

    @Override
    public String getAdTitle() {
        return (campaign != null ? campaign.getAppName() : null);
    }

    @Override
    public String getCallToAction() {
        return (campaign != null ? campaign.getAdCall() : null);
    }

    @Override
    public String getCoverUrl() {
        return (campaign != null ? campaign.getImageUrl() : null);
    }

    @Override
    public String getIconUrl() {
        return (campaign != null ? campaign.getIconUrl() : null);
    }

    @Override
    public String getLandingUrl() {
        return null;
    }

    @Override
    public double getRating() {
        return (campaign != null ? campaign.getRating() : 0);
    }

    @Override
    public void loadAd() {

        super.loadAd();
        Logger.debug("MobVNativeAdAdapter", "loadAd()");
        try{
            // A managed instance already holds its campaign, so it never triggers a load. A thrown
            // exception becomes a load failure of type 0.
            if ( nativeHandler != null && !managed ) {
                nativeHandler.load();
            }
        }catch(Exception e){
            notifyLoadFailed(new AdError(0));
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        if ( nativeHandler != null && campaign != null ) {
            // Does nothing until a campaign has loaded.
            nativeHandler.registerView(view, campaign);
        }
    }

    @Override
    public void registerViewForInteraction(View view, List clickableViews) {
        if ( nativeHandler != null && campaign != null ) {
            try{
                // The view is stored before registering, and exceptions are swallowed. adView can
                // therefore be set even when registration failed.
                adView = view;
                nativeHandler.registerView(view, clickableViews, campaign);
            }catch(Exception e){}
            
        }
    }

    @Override
    public void unregisterView() {
        if ( adView != null && nativeHandler != null && campaign != null ) {
            nativeHandler.unregisterView(adView, campaign);
            // Cleared so a second unregisterView call does nothing.
            adView = null;
        }
    }

}
