// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One native ad of a placement. A load fills a plain text ad built from the placement id, on the
 * main looper.
 */
public class NativeAdHandle extends NativeAdItem {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int placementId;
    private NativeAdsListener listener;

    public NativeAdHandle(Context context, int placementId, int cacheSize) {
        super(null, null);
        this.placementId = placementId;
    }

    public void setListener(NativeAdsListener listener) {
        this.listener = listener;
    }

    public void prefetch() {
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                title = "Ad " + placementId;
                body = "Placement " + placementId;
                if (listener != null) {
                    listener.onAdLoaded(NativeAdHandle.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return title != null;
    }

    @Override
    public void destroy() {
        title = null;
        body = null;
        listener = null;
    }
}
