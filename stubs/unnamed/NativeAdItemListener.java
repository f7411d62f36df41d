// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

public interface NativeAdItemListener {

    void onAdLoaded(NativeAdItem nativeAdItem);

    void onAdError(AdFailure adFailure);

    void onAdClick();
}
