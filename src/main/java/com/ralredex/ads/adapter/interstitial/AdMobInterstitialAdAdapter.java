/*
 * Wraps a Google Mobile Ads InterstitialAd in the InterstitialAdAdapter contract, using one ad
 * unit id drawn from the weighted config. Loading, readiness and showing go to the SDK object. The
 * SDK listener forwards closed, load-failed, loaded and opened events to the base class notify
 * methods and keeps the shown flag in step. Each SDK call is wrapped in a null check and a catch,
 * so if construction fails, interstitialAd stays null and later calls do nothing or return false.
 */
package com.ralredex.ads.adapter.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.InterstitialAdAdapter;

import unnamed.WeightedPicker;

public class AdMobInterstitialAdAdapter extends InterstitialAdAdapter {
    private InterstitialAd interstitialAd;
    /**
     * True from the SDK's opened callback until its closed callback.
     */
    private boolean adShown = false;

    public AdMobInterstitialAdAdapter(Context context, WeightedPicker config) {
        super(context, config);
        try {
            interstitialAd = new InterstitialAd(context);
            // One id is drawn per adapter instance, so a different id needs a new adapter.
            interstitialAd.setAdUnitId(config.pickRandom());
            // Field initializers run before the constructor body, so adListener is already set
            // here even though it is declared further down.
            interstitialAd.setAdListener(adListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void destroy() {
        // Only clears the shown flag; the SDK object and its listener stay attached, so loadAd
        // still works afterwards.
        adShown = false;
    }

    @Override
    public boolean isLoaded() {
        boolean isLoaded = false;
        try {
            if (interstitialAd != null)
                isLoaded = interstitialAd.isLoaded();
        } catch (Exception e) {
        }
        return isLoaded;
    }

    @Override
    public boolean isShown() {
        return adShown;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        try {
            // Skips the request when an ad is already loaded, so repeated calls do not replace a
            // ready ad.
            if (interstitialAd != null && !interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            notifyClosed();
            adShown = false;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            notifyLoadFailed(new AdError(errorCode));
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
            notifyLoaded();
        }

        @Override
        public void onAdOpened() {
            notifyOpened();
            adShown = true;
        }
    };

    @Override
    public void show() {
        try {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        } catch (Exception e) {
        }
    }
}
