// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
