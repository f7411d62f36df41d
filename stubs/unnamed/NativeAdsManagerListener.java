// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

import java.util.List;

public interface NativeAdsManagerListener {

    void onAdError(AdFailure adFailure);

    void onAdLoaded(List<NativeAdItem> nativeAdItems);
}
