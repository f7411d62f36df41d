/*
 * Receives the outcome and open/close events of one ad on the app side, translated from source
 * events.
 */
package com.ralredex.ads;

/**
 * The app's listener of an ad. onAdLoaded gets the id of the ad source that filled it.
 */
public interface AdListener {

    void onAdLoaded(int adSourceId);

    void onAdFailedToLoad(AdError adError);

    void onAdOpened();

    void onAdClosed();
}
