// Stand-in of the outside ad network SDK that BMobNativeAdAdapter calls (kept in package unnamed under the names the adapter uses), not the real SDK: only the members the app calls.
package unnamed;

import java.util.List;

public interface NativeAdListener {

    void onAdLoaded(List<NativeAdData> ads);

    void onError(ErrorCode errorCode);

    void onAdClicked(NativeAdData ad);
}
