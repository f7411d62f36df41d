/*
 * Loads a batch of native ads for one placement and hands them out one by one. loadAds checks the
 * SDK and the placement switch, then posts message 0 (start a mediator) or message 1 (report
 * failure) to a main-looper handler. Message 0 picks the simultaneous or the sequential mediator
 * by adUnit.mode. Both mediators build adapters through NativeAdsManagerFactory with the same
 * adCount, and both report to the shared adSourceListener, which forwards to the app's listener.
 * isLoaded and getNativeAds read the chosen mediator's loaded adapter, and destroy tears down the
 * ad wrappers and both mediators.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralredex.ads.AdError;
import com.ralredex.ads.AdListener;
import com.ralredex.ads.adapter.BaseAdAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;
import com.ralredex.ads.adapter.NativeAdsManagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a batch of adCount native ads for one placement through a mediator, then exposes each ad
 * as its own NativeAdCore.
 */
public class NativeAdsManagerCore {

    private Context context;
    private SimultaneousMediator<NativeAdsManagerAdapter> adSourceLoader;
    private SequentialMediator<NativeAdsManagerAdapter> sequentialLoader;
    private AdConfig adUnit;
    /**
     * Set by each loadAds call, even one that ends in failure; onAdLoaded reports now minus this
     * value, e.g. start at 1000 ms and loaded at 1750 ms reports 750.
     */
    private long requestStartTime;
    /**
     * May stay null or be replaced at any time; each callback reads the current value and skips
     * when it is null.
     */
    private AdListener listener;
    private int adCount;
    private String placementId;
    /**
     * Built once by getNativeAds and never rebuilt while non-null.
     */
    private List<NativeAdCore> nativeAds;
    /**
     * One instance serves both mediators; only onAdLoaded passes adSourceId on, while failures log
     * the id and forward just the error.
     */
    private AdSourceListener adSourceListener = new AdSourceListener() {
        @Override
        public void onAdLoaded(int adSourceId) {
            Logger.debug("NativeAdsManagerCore", "onAdLoaded() adSourceId:" + adSourceId);
            AdReporter.reportLoadTime(NativeAdsManagerCore.this.placementId, System.currentTimeMillis() - requestStartTime);
            if (listener != null) {
                listener.onAdLoaded(adSourceId);
            }
        }

        @Override
        public void onAdFailedToLoad(int adSourceId, AdError error) {
            Logger.debug("NativeAdsManagerCore", "onAdFailedToLoad() adError:" + error + ", adSourceId:" + adSourceId);
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        }

        @Override
        public void onAdClosed(int adSourceId) {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdOpened(int adSourceId) {
            if (listener != null) {
                listener.onAdOpened();
            }
        }
    };
    /**
     * Posting through this handler delivers results on the main thread and always after loadAds
     * has returned, even when loadAds runs on the main thread.
     */
    private NativeAdsManagerHandler handler;

    /**
     * Static and holding only a weak reference, so a queued message does not keep the manager
     * alive.
     */
    static class NativeAdsManagerHandler extends Handler {

        WeakReference<NativeAdsManagerCore> managerRef;

        public NativeAdsManagerHandler(NativeAdsManagerCore manager) {
            super(Looper.getMainLooper());
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NativeAdsManagerCore manager = managerRef.get();
            // The manager was collected before the message ran, so the message is dropped.
            if (manager == null) {
                return;
            }

            // Message 0 is posted only when adUnit is non-null, so mode can be read here.
            switch (msg.what) {
                case 0:
                    // mode 1 loads all sources at once, otherwise one after another
                    if (manager.adUnit.mode == 1) {
                        manager.startAdSourceLoader();
                    } else {
                        manager.startSequentialLoader();
                    }
                    break;
                // The failure reaches the listener on the main thread, later, just like a real
                // load result.
                case 1:
                    manager.notifyLoadFailed();
                    break;
            }
        }
    }

    /**
     * adCount is passed unchanged to every adapter this manager creates. adUnit is looked up once;
     * it is null for an unknown placement.
     */
    public NativeAdsManagerCore(Context context, String placementId, int adCount) {
        this.context = context;
        this.placementId = placementId;
        this.adCount = adCount;
        this.adUnit = AdManager.getInstance().getAdUnit(placementId);
        // Created last, because it keeps a reference to this object.
        this.handler = new NativeAdsManagerHandler(this);
    }

    /**
     * The old mediator is destroyed before the new one is created, so only one ever reports to
     * adSourceListener.
     */
    private void startAdSourceLoader() {
        if (adSourceLoader != null) {
            adSourceLoader.destroy();
        }
        // The mediator gets the placement and its unit config; the factory makes one adapter per
        // source type, and every adapter requests the same adCount ads.
        adSourceLoader = new SimultaneousMediator<>(placementId, adUnit, new SimultaneousMediator.SimultaneousAdapterFactory() {

            // Narrows the return type to NativeAdsManagerAdapter; createAdapter below only
            // delegates here.
            public NativeAdsManagerAdapter createNativeAdsManagerAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return NativeAdsManagerFactory.getInstance().createAdapter(adSourceType, context, weightedPicker, adCount);
            }

            @Override
            public BaseAdAdapter createAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return createNativeAdsManagerAdapter(adSourceType, weightedPicker);
            }

        });
        // The listener is attached before loadAd, so the mediator has somewhere to report from its
        // very first result.
        adSourceLoader.setListener(adSourceListener);
        adSourceLoader.loadAd();
    }

    /**
     * Mirrors startAdSourceLoader for the one-after-another mode: any old mediator is destroyed
     * first and the new one reports to the same listener.
     */
    private void startSequentialLoader() {
        if (sequentialLoader != null) {
            sequentialLoader.destroy();
        }
        sequentialLoader = new SequentialMediator<>(placementId, adUnit, new SequentialMediator.SequentialAdapterFactory() {

            public NativeAdsManagerAdapter createNativeAdsManagerAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return NativeAdsManagerFactory.getInstance().createAdapter(adSourceType, context, weightedPicker, adCount);
            }

            @Override
            public BaseAdAdapter createAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return createNativeAdsManagerAdapter(adSourceType, weightedPicker);
            }

        });
        sequentialLoader.setListener(adSourceListener);
        sequentialLoader.loadAd();
    }

    /**
     * Returns null before any load and for modes other than 0 and 1.
     */
    private NativeAdsManagerAdapter getAdsManagerAdapter() {
        NativeAdsManagerAdapter adapter = null;
        if (adUnit == null) {
            return null;
        }
        if (adUnit.mode == 1) {
            if (adSourceLoader != null) {
                adapter = adSourceLoader.getLoadedAdapter();
            }
        } else if (adUnit.mode == 0) {
            if (sequentialLoader != null) {
                adapter = sequentialLoader.getLoadedAdapter();
            }
        }
        return adapter;
    }

    private void notifyLoadFailed() {
        if (listener != null) {
            listener.onAdFailedToLoad(new AdError(5));
        }
    }

    /**
     * Returns silently while the SDK is uninitialized. Otherwise the result is always posted to
     * the main thread, and a disabled switch, unknown unit or null context reports error code 5.
     */
    public void loadAds() {
        if (!SdkCore.getInstance().isInitialized()) {
            Logger.debug("NativeAdsManagerCore", "Sdk is uninitialized and can't load ad.");
            return;
        }

        // The switch is looked up on every call, so it can turn a placement off between loads.
        boolean enable = SwitchConfigManager.getInstance().isSwitchEnabled(placementId);
        Logger.debug("NativeAdsManagerCore", "loadAd() enable:" + enable + ", adUnit:" + adUnit);
        // Reset before the branch, so a failed request still restarts the timer.
        requestStartTime = System.currentTimeMillis();

        // Any of the three checks posts a failure instead of starting a mediator.
        if (!enable || adUnit == null || context == null) {
            handler.sendMessage(handler.obtainMessage(1));
        } else {
            handler.sendMessage(handler.obtainMessage(0));
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * False until the mediator holds an adapter that itself reports loaded.
     */
    public boolean isLoaded() {
        NativeAdsManagerAdapter adapter = getAdsManagerAdapter();
        return adapter != null && adapter.isLoaded();
    }

    /**
     * The list is cached after the first non-empty result, so later calls return the same list
     * even after another load. It stays null until an adapter has ads; an empty result leaves it
     * null, so the next call asks again.
     */
    public List<NativeAdCore> getNativeAds() {
        if (nativeAds != null) {
            return nativeAds;
        }

        NativeAdsManagerAdapter adapter = getAdsManagerAdapter();
        if (adapter != null) {
            // Each element is one loaded ad, and each one becomes its own NativeAdCore.
            List<NativeAdAdapter> adapters = adapter.getAds();
            if (adapters != null && !adapters.isEmpty()) {
                nativeAds = new ArrayList<>();
                for (NativeAdAdapter ad : adapters) {
                    // Each wrapper sends its adapter's events to its own listener, not to this
                    // manager's listener.
                    nativeAds.add(new NativeAdCore(ad));
                }
            }
        }
        return nativeAds;
    }

    /**
     * Per-ad listeners are cleared first so the app gets no callbacks from ads during teardown.
     * A queued start is dropped. The cached list is kept.
     */
    public void destroy() {
        // Only starts are removed; a failure message already queued is still delivered.
        handler.removeMessages(0);
        if (nativeAds != null) {
            for (NativeAdCore ad : nativeAds) {
                ad.setAdListener(null);
                // Each wrapper's loaders are torn down as well as the mediators below.
                ad.destroyLoaders();
            }
        }
        if (adSourceLoader != null) {
            adSourceLoader.destroy();
        }
        if (sequentialLoader != null) {
            sequentialLoader.destroy();
        }
    }

}
