/*
 * The event path from adapters through mediators to NativeAdCore. BaseAdAdapter always invokes it
 * from the main looper.
 */
package unnamed;

import com.ralredex.ads.AdError;

/**
 * Adapter to mediator to core events, keyed by AdSource id (-1: no single source, all failed).
 */
public interface AdSourceListener {

    void onAdLoaded(int adSourceId);

    void onAdFailedToLoad(int adSourceId, AdError adError);

    void onAdOpened(int adSourceId);

    void onAdClosed(int adSourceId);
}
