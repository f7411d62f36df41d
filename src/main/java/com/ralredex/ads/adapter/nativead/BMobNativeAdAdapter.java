/*
 * Adapts an SDK NativeAdLoader to NativeAdAdapter. The constructor first builds a listener and
 * then a loader and request bound to it; loadAd sends that request. On success, the listener keeps
 * one ad picked at random from the returned list, notifies loaded, and then tries a media preload
 * through a class looked up by name. The getters read the kept ad and return null until one is
 * loaded, while the call to action, rating and several URLs are fixed values. Clicks are reported
 * as opened, and SDK errors are mapped to ralredex codes before a load failure is notified.
 */
package com.ralredex.ads.adapter.nativead;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.MediaViewPreloadAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Random;

import unnamed.Logger;
import unnamed.ErrorCode;
import unnamed.NativeAdData;
import unnamed.NativeAdListener;
import unnamed.NativeAdLoader;
import unnamed.NativeAdRequest;
import unnamed.WeightedPicker;

public class BMobNativeAdAdapter extends NativeAdAdapter {

    private NativeAdLoader loader;
    private NativeAdRequest request;
    private String placementId;

    private NativeAdData nativeAd;

    public BMobNativeAdAdapter(Context context, WeightedPicker config) {
        super(context, config);
        this.placementId = config.pickRandom();
        Logger.debug("BMobNativeAdAdapter", "BMob pid: " + this.placementId);
        // The listener field has no initializer, so it must be assigned here, before the loader
        // builder reads it.
        this.adListener = new NativeAdListener() {

            @Override
            public void onAdClicked(NativeAdData ad) {
                // The toast appears only for the currently kept ad and only when it is an app
                // download; every click still notifies opened.
                if (context != null && ad != null &&
                        ad == BMobNativeAdAdapter.this.nativeAd &&
                        ad.isAppDownload()) {
                    Toast.makeText(context, "Downloading " +
                            BMobNativeAdAdapter.this.nativeAd.getTitle() + " ...", Toast.LENGTH_SHORT).show();
                }
                notifyOpened();
            }

            @Override
            public void onAdLoaded(List<NativeAdData> ads) {
                // A null or empty result is reported as a failure with code 0 instead of a load.
                if (ads == null || ads.isEmpty()) {
                    notifyLoadFailed(new AdError(0));
                    return;
                }
                // Pick one of the loaded ads at random
                BMobNativeAdAdapter.this.nativeAd = ads.get(new Random().nextInt(ads.size()));
                // Loaded is notified before the preload starts, so a preload failure never hides a
                // loaded ad.
                notifyLoaded();
                preloadMediaView(BMobNativeAdAdapter.this);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                Logger.debug("BMobNativeAdAdapter", "onError() :" + errorCode);
                // Starts at -1, so any error other than the three checked values is reported as
                // -1; network becomes 2, no fill 3 and internal 0.
                int errorCodeToNotify = -1;
                if (errorCode == ErrorCode.NETWORK_ERROR) {
                    errorCodeToNotify = 2;
                } else if (errorCode == ErrorCode.NO_FILL) {
                    errorCodeToNotify = 3;
                } else if (errorCode == ErrorCode.INTERNAL_ERROR) {
                    errorCodeToNotify = 0;
                }
                notifyLoadFailed(new AdError(errorCodeToNotify));
            }
        };
        // If building fails, loader or request stays null and loadAd then does nothing.
        try {
            this.loader = new NativeAdLoader.Builder(context).setListener(this.adListener).build();
            this.request = new NativeAdRequest.Builder().build();
        } catch (Exception e) {
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public int getAdSourceType() {
        return 9;
    }

    @Override
    public String getAdBody() {
        return this.nativeAd != null ? this.nativeAd.getBody() : null;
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
        if (nativeAd != null) {
            return nativeAd.getTitle();
        } else {
            return null;
        }
    }

    @Override
    public String getCallToAction() {
        // The same text is returned for every ad, whatever it advertises.
        return "Install";
    }

    @Override
    public String getCoverUrl() {
        return nativeAd != null ? nativeAd.getCoverUrl() : null;
    }

    @Override
    public String getIconUrl() {
        return nativeAd != null ? nativeAd.getIconUrl() : null;
    }

    @Override
    public String getLandingUrl() {
        return null;
    }

    @Override
    public double getRating() {
        // A constant rating, not read from the ad.
        return 4.5;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        Logger.debug("BMobNativeAdAdapter", "loadAd()");
        try {
            if (this.loader != null && this.request != null) {
                this.loader.loadAds(this.request);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        try {
            if (this.nativeAd != null) {
                this.nativeAd.registerView(view);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void registerViewForInteraction(View view, List clickableViews) {
        // The clickable views list is ignored and the whole view is registered.
        registerViewForInteraction(view);
    }

    @Override
    public void unregisterView() {
    }

    // The preload adapter is optional and only used when present on the classpath
    private void preloadMediaView(NativeAdAdapter nativeAdAdapter) {
        try {
            // If the class is absent, Class.forName throws into the catch, which only logs, so
            // loading is unaffected. The class needs a public no-argument constructor and must be
            // a MediaViewPreloadAdapter, or the lookup or cast fails in the same logged way.
            Class<?> clazz = Class.forName("com.ralredex.ads.adapter.nativead.BMobMediaViewPreloadAdapter");
            Logger.debug("BMobNativeAdAdapter", "BMobMediaViewPreloadAdapter loaded!");
            Constructor<?> constructor = clazz.getConstructor();
            MediaViewPreloadAdapter mediaViewPreloadAdapter;
            if (clazz != null) {
                mediaViewPreloadAdapter = (MediaViewPreloadAdapter) constructor.newInstance();
                mediaViewPreloadAdapter.preload(context, nativeAdAdapter);
            }
            Logger.debug("BMobNativeAdAdapter", "BMobMediaViewPreloadAdapter preload success.");
        } catch (Exception e) {
            Logger.error("BMobNativeAdAdapter", "BMobMediaViewPreloadAdapter preload failed.");
        }
    }

    private NativeAdListener adListener;

    public String getVideoUrl() {
        // Returns null until an ad has been kept by onAdLoaded.
        return nativeAd != null ? nativeAd.getVideoUrl() : null;
    }
}
