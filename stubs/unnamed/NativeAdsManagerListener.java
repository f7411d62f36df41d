// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

import java.util.List;

public interface NativeAdsManagerListener {

    void onAdError(AdFailure adFailure);

    void onAdLoaded(List<NativeAdItem> nativeAdItems);
}
