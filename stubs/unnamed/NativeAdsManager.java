// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of native ads of a placement. A load fills count plain ads built from the placement
 * id, on the main looper.
 */
public class NativeAdsManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int placementId;
    private final int count;
    private NativeAdsManagerListener listener;

    public NativeAdsManager(Context context, int placementId, int count) {
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(NativeAdsManagerListener listener) {
        this.listener = listener;
    }

    public void prefetch() {
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<NativeAdItem> items = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    items.add(new NativeAdItem("Ad " + placementId + " #" + i, "Placement " + placementId));
                }
                if (listener != null) {
                    listener.onAdLoaded(items);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
