// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * One native ad of a DU placement. A load fills a plain text ad built from the placement id (no
 * images, no rating), on the main looper.
 */
public class NativeAdHandle {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int placementId;
    private NativeAdsListener listener;
    private boolean loaded;

    public NativeAdHandle(Context context, int placementId, int cacheSize) {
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
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAdHandle.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }

    public String getTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getBody() {
        return loaded ? "Placement " + placementId : null;
    }

    public String getCallToAction() {
        return loaded ? "Open" : null;
    }

    public String getCoverUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public float getRating() {
        return 0;
    }

    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }
}
