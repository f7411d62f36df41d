// Stand-in of the ad SDK in package com.google.android.gms.ads, not the real SDK: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A load fills the view with a plain text ad naming the ad unit, on the main looper.
 */
public class NativeExpressAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignored here; AdMob needs a size set before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Always fills here with a text view; AdMob loads a rendered ad and can fail.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView ad = new TextView(getContext());
                ad.setText(adUnitId != null ? "Ad " + adUnitId : "Ad");
                removeAllViews();
                addView(ad);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
