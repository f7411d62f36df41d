// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

public interface NativeAdItemListener {

    void onAdLoaded(NativeAdItem nativeAdItem);

    void onAdError(AdFailure adFailure);

    void onAdClick();
}
