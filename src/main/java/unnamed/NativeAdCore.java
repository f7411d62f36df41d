/*
 * Loads and exposes one native ad. The public constructor looks up the unit policy. startLoad
 * checks initialization, the switch and its inputs, then posts message 0 or 1 to a main-looper
 * handler. Message 0 creates a SimultaneousMediator or a SequentialMediator with a factory that
 * builds adapters through NativeAdFactory, and attaches the shared adSourceListener, which relays
 * results to the app's AdListener. Once a mediator has an adapter loaded, getAdapter finds it, and
 * the getters and view registration delegate to it. destroyLoaders tears the mediators down.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ralredex.ads.AdError;
import com.ralredex.ads.AdListener;
import com.ralredex.ads.adapter.BaseAdAdapter;
import com.ralredex.ads.adapter.NativeAdAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wraps one native ad. Either it holds an already loaded adapter (protected constructor), or it
 * loads one for a placement through a mediator chosen by the ad unit's mode.
 */
public class NativeAdCore {

    /**
     * Null for a core that wraps an adapter. Otherwise it is the key used for both the unit policy
     * and the switch check.
     */
    private String placementId;
    /**
     * Given to NativeAdFactory for each adapter it builds; startLoad rejects the load when it is
     * null.
     */
    private Context context;

    /**
     * Forwards source events to the app listener and drops them while no listener is set.
     * onAdLoaded reports the time elapsed since startLoad stamped requestStartTime.
     */
    private AdSourceListener adSourceListener = new AdSourceListener() {
        @Override
        public void onAdLoaded(int adSourceId) {
            Logger.debug("NativeAdCore", "onAdLoaded() adSourceId:" + adSourceId + "\n" + NativeAdCore.this.toString());
            // Measured at the callback, so the time includes mediation and main-thread queuing.
            // For example, a start at 10000 and a callback at 11250 report 1250.
            AdReporter.reportLoadTime(placementId, System.currentTimeMillis() - requestStartTime);
            if (listener != null) {
                listener.onAdLoaded(adSourceId);
            }
        }

        @Override
        public void onAdFailedToLoad(int adSourceId, AdError error) {
            // The source id is only logged; the app listener receives just the error.
            Logger.debug("NativeAdCore", "onAdFailedToLoad() adError:" + error + ", adSourceId:" + adSourceId);
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        }

        @Override
        public void onAdClosed(int adSourceId) {
            // Closed and opened drop the source id, because AdListener's methods take no
            // parameters here.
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

    @Override
    public String toString() {
        // The getters go through getAdapter, so before a load this prints nulls and a rating of 0.
        StringBuilder sb = new StringBuilder();
        sb.append("NativeAd with pid:").append(placementId).append("\n");
        sb.append("Title:").append(getAdTitle()).append("\n");
        sb.append("SubTitle:").append(getAdSubtitle()).append("\n");
        sb.append("Icon:").append(getIconUrl()).append("\n");
        sb.append("Cover:").append(getCoverUrl()).append("\n");
        sb.append("Rating:").append(getRating()).append("\n");
        sb.append("AdChoiceLinkUrl:").append(getAdChoiceLinkUrl()).append("\n");
        sb.append("AdBody:").append(getAdBody()).append("\n");

        return sb.toString();
    }

    /**
     * Each start creates exactly one of these: adSourceLoader for mode 1, sequentialLoader for any
     * other mode.
     */
    private SimultaneousMediator<NativeAdAdapter> adSourceLoader;
    private SequentialMediator<NativeAdAdapter> sequentialLoader;
    private AdConfig adUnit;
    /**
     * Set by startLoad and read by onAdLoaded; 0 until the first startLoad.
     */
    private long requestStartTime;
    /**
     * May be set before or after startLoad; each event goes to whichever listener is set when it
     * arrives.
     */
    private AdListener listener;
    private NativeAdAdapter adapter;
    /**
     * Null for a wrapped adapter, which is why destroyLoaders checks it.
     */
    private NativeAdHandler handler;

    /**
     * Runs on the main looper, so mediator start and failure callbacks reach the app on the main
     * thread whichever thread called startLoad. The weak reference lets a queued message not keep
     * the ad alive; if the ad has been collected, the message is dropped.
     */
    static class NativeAdHandler extends Handler {

        WeakReference<NativeAdCore> adRef;

        public NativeAdHandler(NativeAdCore core) {
            // Bound to the main looper explicitly, so the ad can be built on a thread that has no
            // looper.
            super(Looper.getMainLooper());
            adRef = new WeakReference<>(core);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NativeAdCore core = adRef.get();
            if (core == null) {
                return;
            }

            // Message 0 is posted only after startLoad has checked that adUnit is non-null, so
            // adUnit.mode can be read here.
            switch (msg.what) {
                // Mode is read when the message runs, not when startLoad posted it.
                case 0:
                    // mode 1 loads all sources at once, otherwise one after another
                    if (core.adUnit.mode == 1) {
                        core.startAdSourceLoader();
                    } else {
                        core.startSequentialLoader();
                    }
                    break;
                case 1:
                    core.notifyLoadFailed();
                    break;
            }
        }
    }

    /**
     * Used for ads from a batch. Context, placementId, handler and adUnit stay null here, and the
     * getters read this adapter directly.
     */
    protected NativeAdCore(NativeAdAdapter adapter) {
        // The adapter must be non-null; otherwise the setAdListener call below throws.
        this.adapter = adapter;
        // The adapter's events go through adSourceLoader's shared listener. That listener reads
        // the listener field at event time, so a later setAdListener still receives them.
        this.adapter.setAdListener(adSourceListener);
    }

    public NativeAdCore(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.handler = new NativeAdHandler(this);
        // Looked up once here. An ad built before AdManager.init, or for an unknown unit, holds
        // null, and every startLoad rejects it.
        this.adUnit = AdManager.getInstance().getAdUnit(placementId);
    }

    /**
     * The previous mediator is destroyed first so a repeated load does not leave two mediators
     * reporting to the same listener.
     */
    private void startAdSourceLoader() {
        if (adSourceLoader != null) {
            adSourceLoader.destroy();
        }
        // The factory returns NativeAdAdapter while also meeting the BaseAdAdapter signature the
        // mediator calls.
        adSourceLoader = new SimultaneousMediator<>(placementId, adUnit, new SimultaneousMediator.SimultaneousAdapterFactory() {
            public NativeAdAdapter createNativeAdapter(int adSourceType, WeightedPicker weightedPicker) {
                // context is the one given to the constructor, read each time the mediator asks
                // for an adapter.
                return NativeAdFactory.getInstance().createAdapter(adSourceType, context, weightedPicker);
            }

            @Override
            public BaseAdAdapter createAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return createNativeAdapter(adSourceType, weightedPicker);
            }

        });
        // The listener is attached before loadAd, so results from the new mediator have somewhere
        // to go.
        adSourceLoader.setListener(adSourceListener);
        adSourceLoader.loadAd();
    }

    private void startSequentialLoader() {
        if (sequentialLoader != null) {
            sequentialLoader.destroy();
        }
        // Mirrors startAdSourceLoader and runs for mode 0 and for any mode other than 1.
        sequentialLoader = new SequentialMediator<>(placementId, adUnit, new SequentialMediator.SequentialAdapterFactory() {

            public NativeAdAdapter createNativeAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return NativeAdFactory.getInstance().createAdapter(adSourceType, context, weightedPicker);
            }

            @Override
            public BaseAdAdapter createAdapter(int adSourceType, WeightedPicker weightedPicker) {
                return createNativeAdapter(adSourceType, weightedPicker);
            }

        });
        sequentialLoader.setListener(adSourceListener);
        sequentialLoader.loadAd();
    }

    /**
     * Every case rejected in startLoad reports the same error code 5.
     */
    private void notifyLoadFailed() {
        // Without a listener the rejection is lost, and nothing retries the load.
        if (listener != null) {
            listener.onAdFailedToLoad(new AdError(5));
        }
    }

    public View getAdChoicesView(boolean isClickable) {
        // Null while nothing is loaded, and also when the network supplies no view.
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getAdChoicesView(isClickable) : null;
    }

    /**
     * Returns without any callback while the SDK is uninitialized. Success and failure are both
     * posted, so the listener always hears back after this method has returned. requestStartTime
     * is set before posting, so the reported load time includes the queue delay.
     */
    public void startLoad() {
        if (!SdkCore.getInstance().isInitialized()) {
            Logger.debug("NativeAdCore", "Sdk is uninitialized and can't load ad.");
            return;
        }

        // Queried on every call rather than cached here.
        boolean enable = SwitchConfigManager.getInstance().isSwitchEnabled(placementId);
        Logger.debug("NativeAdCore", "loadAd() enable:" + enable + ", adUnit:" + adUnit + ", placementId:" + placementId);
        requestStartTime = System.currentTimeMillis();

        // Example: an enabled switch and a known unit with a null context still post message 1,
        // which gives AdError 5.
        if (!enable || adUnit == null || context == null) {
            handler.sendMessage(handler.obtainMessage(1));
        } else {
            // Calling startLoad again before this message runs queues a second start, and that
            // second start destroys the first mediator.
            handler.sendMessage(handler.obtainMessage(0));
        }
    }

    public void registerView(View view) {
        NativeAdAdapter adapter = getAdapter();
        // Before an adapter has loaded this does nothing, and the registration is not kept for
        // later.
        if (adapter != null)
            adapter.registerViewForInteraction(view);
    }

    public void registerViewWithClickables(View view, List clickableViews) {
        NativeAdAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.registerViewForInteraction(view, clickableViews);
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Only the mediators and a queued start are torn down. A wrapped adapter and the listener are
     * left as they are.
     */
    public void destroyLoaders() {
        Logger.debug("NativeAdCore", "destroy()");
        if (handler != null) {
            // Only message 0 is removed, so a queued message 1 still delivers its failure after
            // destroy.
            handler.removeMessages(0);
        }
        if (adSourceLoader != null) {
            // The references are kept, so getAdapter still asks the destroyed mediators
            // afterwards.
            adSourceLoader.destroy();
        }
        if (sequentialLoader != null) {
            sequentialLoader.destroy();
        }
    }

    public void unregisterView() {
        NativeAdAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterView();
        }
    }

    public String getAdTitle() {
        // Each getter resolves the adapter again on every call, so its values follow whichever
        // mediator is current.
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getAdTitle() : null;
    }

    public String getAdSubtitle() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getAdSubtitle() : null;
    }

    public String getIconUrl() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getIconUrl() : null;
    }

    public String getCoverUrl() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getCoverUrl() : null;
    }

    public double getRating() {
        NativeAdAdapter adapter = getAdapter();
        // 0 stands for no adapter.
        return adapter != null ? adapter.getRating() : 0;
    }

    public String getLandingUrl() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getLandingUrl() : null;
    }

    public String getCallToAction() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getCallToAction() : null;
    }

    public String getAdChoiceLinkUrl() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getAdChoiceLinkUrl() : null;
    }

    public String getAdBody() {
        NativeAdAdapter adapter = getAdapter();
        return adapter != null ? adapter.getAdBody() : null;
    }

    public int getAdSourceType() {
        NativeAdAdapter adapter = getAdapter();
        // -1 stands for no adapter.
        return adapter != null ? adapter.getAdSourceType() : -1;
    }

    /**
     * A wrapped adapter always takes precedence. Otherwise the adapter comes from the mediator
     * that matches the mode. The result is null before any load completes, and also for a mode
     * other than 0 or 1.
     */
    protected NativeAdAdapter getAdapter() {
        NativeAdAdapter adapter = null;
        if (this.adapter != null) {
            adapter = this.adapter;
        } else if (adUnit != null) {
            // The mode picks which mediator to ask, matching the choice made when message 0 ran,
            // except for modes other than 0 and 1.
            if (adUnit.mode == 1) {
                if (adSourceLoader != null) {
                    adapter = adSourceLoader.getLoadedAdapter();
                }
            } else if (adUnit.mode == 0) {
                if (sequentialLoader != null) {
                    adapter = sequentialLoader.getLoadedAdapter();
                }
            }
        }

        return adapter;
    }
}
