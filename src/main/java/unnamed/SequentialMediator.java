/*
 * Loads an ad for one ad unit by trying its configured ad sources one at a time in list order,
 * moving on only after the current source reports failure. loadAd resets the cursor and starts the
 * chain. nextAvailableAdapter walks the list, skips sources switched off by SwitchConfigManager or
 * disabled for this unit by AdManager, and builds an adapter through the injected factory. The
 * mediator registers itself as each adapter's listener, so onAdLoaded and onAdFailedToLoad drive
 * the chain forward and relay results to the outer listener. currentPair holds the single live
 * adapter, which show, getLoadedAdapter and destroy act on.
 */
package unnamed;

import android.util.Pair;

import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.BaseAdAdapter;

import java.util.List;

public class SequentialMediator<T extends BaseAdAdapter> implements AdSourceListener {

	/**
	 * Builds an adapter for a source id; a null result makes nextAvailableAdapter skip that source
	 * and try the next.
	 */
	public interface SequentialAdapterFactory {

		BaseAdAdapter createAdapter(int adSourceId, WeightedPicker weightedPicker);
	}

	protected SequentialAdapterFactory adapterFactory;
	protected String adUnitId;
	protected List<AdSource> adSources;
	protected AdConfig config;
	protected AdSourceListener listener;
	protected boolean loaded;
	/**
	 * Index of the next source to examine in adSources, not of the source now loading;
	 * nextAvailableAdapter advances it before creating the adapter, so once it equals
	 * adSources.size() no sources remain.
	 */
	protected int currentSourceIndex;
	/**
	 * Source and adapter of the latest request; it is not cleared on failure or destroy, so loaded
	 * is what tells whether it holds a usable ad.
	 */
	protected Pair<AdSource, T> currentPair;

	public SequentialMediator(String adUnitId, AdConfig adConfig, SequentialAdapterFactory factory) {
		adapterFactory = factory;
		this.adUnitId = adUnitId;
		config = adConfig;
		loaded = false;
		currentSourceIndex = 0;
		// The source list is fetched once here and reused by every later loadAd.
		adSources = AdManager.getInstance().getAdSources(this.adUnitId);
	}

	/**
	 * Linear lookup used only for reporting; an id not in the list yields "unknown".
	 */
	private String getAdSourceName(int adSourceId) {
		for (AdSource adSource : adSources) {
			if (adSource.id == adSourceId)
				return adSource.name;
		}
		return "unknown";
	}

	public void loadAd() {
		Logger.debug("SequentialMediator", "loadAd() loaded:" + loaded);
		// Once an ad has loaded, further calls do nothing, since loaded is set false only in the
		// constructor.
		if (!loaded) {
			// An earlier request still in flight is detached and destroyed first.
			destroy();
			AdReporter.reportLoadStart(adUnitId);
			// Restarting at 0 lets a new load walk the whole source list again, even after every
			// source failed last time.
			currentSourceIndex = 0;
			loadNext();
			// The scheduler is a shared singleton; it is flagged running if it is not already,
			// then asked to schedule on every fresh load.
			if (!AdLoadScheduler.getInstance().isRunning()) {
				AdLoadScheduler.getInstance().setRunning(true);
			}
			AdLoadScheduler.getInstance().schedule();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Starts the next eligible source or reports total failure; the mediator is set as listener
	 * before loadAd so a callback fired during loadAd still reaches it.
	 */
	protected void loadNext() {
		Logger.debug("SequentialMediator", "loadNext()!");
		Pair<AdSource, T> pair = nextAvailableAdapter();
		if (pair != null) {
			currentPair = pair;
			currentPair.second.setAdListener(this);
			currentPair.second.loadAd();
			AdReporter.reportSourceRequest(adUnitId, currentPair.first.name);
		} else {
			Logger.debug("SequentialMediator", "loadNext() no available adapter now!");
			// A null pair leaves the cursor at the end of the list, so this check passes; the
			// outer listener then gets source id -1 and error code 1 rather than the id of a
			// particular source.
			if (currentSourceIndex == adSources.size()) {
				// all the adapters has failed, notify the failure
				AdError error = new AdError(1);
				AdReporter.reportAdFailed(adUnitId, "all", error.toString());
				if (listener != null) {
					listener.onAdFailedToLoad(-1, error);
				}
			}
		}
	}

	/**
	 * Returns the first enabled and available source at or after the cursor that yields a non-null
	 * adapter, advancing the cursor past every source examined, skipped ones included. Example:
	 * sources [A, B, C] with A disabled and cursor 0 returns B and leaves the cursor at 2. The
	 * WeightedPicker carries the source's values, bounds and retry limit plus the unit-wide
	 * upperBound from config.
	 */
	private Pair<AdSource, T> nextAvailableAdapter() {
		Logger.debug("SequentialMediator", "nextAvailableAdapter() currentAdSourceIndex:" + currentSourceIndex);
		while (adSources != null && currentSourceIndex < adSources.size()) {
			AdSource adSource = adSources.get(currentSourceIndex);
			boolean enabled = SwitchConfigManager.getInstance().isAdSourceEnabled(adSource);
			boolean available = !AdManager.getInstance().isAdSourceDisabled(adUnitId, adSource.id);
			Logger.debug("SequentialMediator", "nextAvailableAdapter() choose ad source:" + adSource.name + ", enable:" + (enabled && available) + ", at index:" + currentSourceIndex);
			currentSourceIndex++;
			if (enabled && available) {
				WeightedPicker weightedPicker = new WeightedPicker();
				weightedPicker.values = adSource.values;
				weightedPicker.adSourceId = adSource.id;
				weightedPicker.lowerBound = adSource.lowerBound;
				weightedPicker.retryLimit = adSource.retryLimit;
				weightedPicker.upperBound = config.upperBound;
				T newAdapter = (T) adapterFactory.createAdapter(adSource.id, weightedPicker);
				Logger.debug("SequentialMediator", "nextAvailableAdapter() choose ad source:" + adSource.name + ", newAdapter:" + newAdapter);
				if (newAdapter != null) {
					return new Pair<AdSource, T>(adSource, newAdapter);
				}
			}
		}
		Logger.error("SequentialMediator", "nextAvailableAdapter() failed to find ad adapter, load ad failed");
		return null;
	}

	@Override
	public void onAdLoaded(int adSourceId) {
		Logger.debug("SequentialMediator", "onAdLoaded() adSourceId:" + adSourceId);
		// loaded gates show and getLoadedAdapter, and stops onAdFailedToLoad from starting another
		// source.
		loaded = true;
		// Both reports name currentPair's source, not the source looked up from adSourceId.
		AdReporter.reportSourceLoaded(adUnitId, currentPair.first.name);
		AdReporter.reportAdLoaded(adUnitId, currentPair.first.name);
		if (listener != null) {
			listener.onAdLoaded(adSourceId);
		}
	}

	@Override
	public void onAdFailedToLoad(int adSourceId, AdError adError) {
		Logger.debug("SequentialMediator", "onAdFailedToLoad() adError:" + adError + ", adSourceId:" + adSourceId + ", loaded:" + loaded);
		// source 0 is disabled for this ad unit on error codes 3 and 1
		if (adSourceId == 0) {
			if (adError.errorCode == 3 || adError.errorCode == 1) {
				AdManager.getInstance().disableAdSource(adUnitId, adSourceId);
			}
		}
		AdReporter.reportSourceFailed(adUnitId, getAdSourceName(adSourceId), adError.toString());
		// Only the adapter that reported is detached and destroyed; a failure reported under
		// another id leaves the current adapter running.
		if (currentPair != null && currentPair.first.id == adSourceId) {
			currentPair.second.setAdListener(null);
			currentPair.second.destroy();
		}
		// With the cursor at the end nothing is left to try, so this source's id and error go to
		// the listener; otherwise the next source starts unless an ad already loaded. Example:
		// sources [A, B]: A fails at cursor 1, so B starts and the cursor becomes 2; B then fails
		// and 2 equals size, so the failure is forwarded with B's id.
		if (currentSourceIndex == adSources.size()) {
			// all the adapters has failed, notify the failure
			AdReporter.reportAdFailed(adUnitId, getAdSourceName(adSourceId), adError.toString());
			if (listener != null) {
				listener.onAdFailedToLoad(adSourceId, adError);
			}
		} else if (!loaded) {
			loadNext();
		}
	}

	@Override
	public void onAdOpened(int adSourceId) {
		Logger.debug("SequentialMediator", "onAdOpened() adSourceId:" + adSourceId);
		if (listener != null) {
			listener.onAdOpened(adSourceId);
		}
	}

	@Override
	public void onAdClosed(int adSourceId) {
		Logger.debug("SequentialMediator", "onAdClosed() adSourceId:" + adSourceId);
		if (listener != null) {
			listener.onAdClosed(adSourceId);
		}
	}

	public void setListener(AdSourceListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows only after a successful load, and the shown report names currentPair's source.
	 */
	public void show() {
		Logger.debug("SequentialMediator", "show() loaded:" + loaded);
		if (loaded) {
			if (currentPair != null) {
				currentPair.second.show();
				AdReporter.reportAdShown(adUnitId, currentPair.first.name);
			}
		}
	}

	/**
	 * The listener is detached before destroy so the old adapter's callbacks no longer reach this
	 * mediator.
	 */
	public void destroy() {
		Logger.debug("SequentialMediator", "destroy()");
		if (currentPair != null) {
			currentPair.second.setAdListener(null);
			currentPair.second.destroy();
		}
	}

	public T getLoadedAdapter() {
		Logger.debug("SequentialMediator", "getLoadedAdapter() loaded:" + loaded);
		if (loaded && currentPair != null) {
			return currentPair.second;
		}
		return null;
	}
}
