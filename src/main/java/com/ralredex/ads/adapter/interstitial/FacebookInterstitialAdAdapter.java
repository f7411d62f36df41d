/*
 * Adapts the Facebook Audience Network InterstitialAd to InterstitialAdAdapter, using one
 * placement id drawn from the weighted config. Load, show, readiness and destroy calls go to the
 * SDK object inside null checks and catch blocks. The SDK listener turns loads, errors, display
 * and dismissal into base class notifications. adShown is set on display and cleared on dismissal
 * before the matching notification fires, so a listener that queries isShown sees the new state.
 */
package com.ralredex.ads.adapter.interstitial;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ralredex.ads.adapter.InterstitialAdAdapter;

import unnamed.WeightedPicker;

public class FacebookInterstitialAdAdapter extends InterstitialAdAdapter {

    private InterstitialAd interstitialAd;
    private boolean adShown;

    public FacebookInterstitialAdAdapter(Context context, WeightedPicker config) {
        super(context, config);
        try {
            // If the SDK constructor throws, interstitialAd stays null and every other method
            // becomes a no-op or returns false.
            this.interstitialAd = new InterstitialAd(context, config.pickRandom());
            this.interstitialAd.setAdListener(this.adListener);
            this.adShown = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void destroy() {
        // Releases the SDK ad but keeps the reference and leaves adShown unchanged.
        try {
            if (this.interstitialAd != null) {
                this.interstitialAd.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isLoaded() {
        boolean isLoaded = false;
        try {
            if (this.interstitialAd != null) {
                isLoaded = this.interstitialAd.isAdLoaded();
            }
        } catch (Exception e) {
        }
        return isLoaded;
    }

    @Override
    public boolean isShown() {
        return this.adShown;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        try {
            // No loaded check guards this call, so each loadAd issues a new SDK load.
            if (this.interstitialAd != null) {
                this.interstitialAd.loadAd();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void show() {
        try {
            if (this.interstitialAd != null) {
                this.interstitialAd.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized before the constructor body runs, so the constructor can pass it to
     * setAdListener.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener() {

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
            notifyLoaded();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Map Facebook error codes to ralredex error codes
            int error = 0;
            // The SDK code is turned into a ralredex code. For example, NETWORK_ERROR_CODE becomes
            // 2, NO_FILL_ERROR_CODE becomes 3 and LOAD_TOO_FREQUENTLY_ERROR_CODE becomes 1. Server
            // and internal errors share 0, and any unlisted code becomes -1.
            switch (adError.getErrorCode()) {
                case AdError.SERVER_ERROR_CODE:
                    error = 0;
                    break;
                case AdError.INTERNAL_ERROR_CODE:
                    error = 0;
                    break;
                case AdError.NETWORK_ERROR_CODE:
                    error = 2;
                    break;
                case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                    error = 1;
                    break;
                case AdError.NO_FILL_ERROR_CODE:
                    error = 3;
                    break;
                default:
                    error = -1;
            }
            // Fully qualified because the imported AdError in this file is the Facebook class.
            notifyLoadFailed(new com.ralredex.ads.AdError(error));
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            adShown = false;
            notifyClosed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            adShown = true;
            notifyOpened();
        }
    };

}
