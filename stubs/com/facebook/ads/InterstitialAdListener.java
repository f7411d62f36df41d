// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
