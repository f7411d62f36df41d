package unnamed;

import com.ralredex.ads.AdError;

/**
 * Adapter to mediator to core events, keyed by AdSource id (-1: no single source, all failed).
 */
public interface AdSourceListener {

    void onAdLoaded3(int adSourceId);

    void onAdFailedToLoad2(int adSourceId, AdError adError);

    void onAdOpened3(int adSourceId);

    void onAdClosed2(int adSourceId);
}
