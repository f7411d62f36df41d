// Stand-in of the outside ad network SDK that BMobNativeAdAdapter calls (kept in package unnamed under the names the adapter uses), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * A load fills one plain ad, on the main looper. The request names no placement, so the ad is
 * built from the app's package name.
 */
public class NativeAdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final NativeAdListener listener;

    private NativeAdLoader(Context context, NativeAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAds(NativeAdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(Collections.singletonList(new NativeAdData("Ad " + context.getPackageName(), "Plain ad")));
                }
            }
        });
    }

    public static class Builder {

        private final Context context;
        private NativeAdListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(context, listener);
        }
    }
}
