// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

public interface NativeAdsListener {

    void onAdLoaded(NativeAdHandle nativeAd);

    void onClick(NativeAdHandle nativeAd);

    void onError(NativeAdHandle nativeAd, AdFailure adFailure);
}
