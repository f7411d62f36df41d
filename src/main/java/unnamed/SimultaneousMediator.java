/*
 * Loads an ad for one ad unit by starting up to config.maxAdapters ad sources at once and choosing
 * a winner by priority. loadAd walks the source list through nextAvailableAdapter, registers each
 * created adapter in adapterInfos and adSourceById under its source id, then sets itself as
 * listener and starts them all. Each load or failure callback records the new state and calls
 * mediate. mediate sorts the registered sources by AdSource's natural ordering and takes the first
 * LOADED one as winner unless an earlier one is still LOADING. The winner's adapter serves show
 * and getLoadedAdapter, and releaseLosers destroys the others.
 */
package unnamed;

import android.util.Pair;

import com.ralredex.ads.AdError;
import com.ralredex.ads.adapter.BaseAdAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SimultaneousMediator<T extends BaseAdAdapter> implements AdSourceListener {

	/**
	 * Builds an adapter for a source id; a null result makes nextAvailableAdapter move on to the
	 * next source.
	 */
	public interface SimultaneousAdapterFactory {

		BaseAdAdapter createAdapter(int adSourceId, WeightedPicker weightedPicker);
	}

	protected SimultaneousAdapterFactory adapterFactory;
	protected String adUnitId;
	protected List<AdSource> adSources;
	protected AdConfig config;
	protected AdSourceListener listener;
	/**
	 * Cursor into adSources for the next source to examine, shared by all nextAvailableAdapter
	 * calls of one load.
	 */
	protected int currentSourceIndex;

	/**
	 * Set by mediate, and cleared at the start of every loadAd.
	 */
	protected boolean hasWinner;
	/**
	 * Source id of the winning adapter, meaningful only while hasWinner is true.
	 */
	protected int winnerId;

	/**
	 * Per-source adapter and load state for the current load, keyed by source id; adSourceById
	 * holds the matching AdSource under the same keys, and mediate reads both together.
	 */
	protected HashMap<Integer, AdapterInfo> adapterInfos;
	protected HashMap<Integer, AdSource> adSourceById;

	/**
	 * Set when any adapter reports loaded, even one that does not win; getLoadedBackupAdapter
	 * depends on it.
	 */
	private boolean loaded;

	public SimultaneousMediator(String adUnitId, AdConfig adConfig, SimultaneousAdapterFactory factory) {
		adapterFactory = factory;
		this.adUnitId = adUnitId;
		config = adConfig;
		hasWinner = false;
		currentSourceIndex = 0;
		adSources = AdManager.getInstance().getAdSources(this.adUnitId);
		adapterInfos = new HashMap<Integer, AdapterInfo>();
		adSourceById = new HashMap<Integer, AdSource>();
	}

	/**
	 * Called from mediate once a winner is chosen; reports the load and forwards the winner's id.
	 */
	private void notifyLoadedToUser(AdSource adSource) {
		Logger.debug("SimultaneousMediator", "notifyLoadedToUser() with source:" + adSource.name);
		AdReporter.reportAdLoaded(adUnitId, adSource.name);

		if (listener != null) {
			listener.onAdLoaded(adSource.id);
		}
	}

	/**
	 * Reports the failure under "all" but hands the listener the id of the last source in priority
	 * order.
	 */
	private void notifyFailureToUser(AdSource adSource, AdError adError) {
		Logger.debug("SimultaneousMediator", "notifyFailureToUser() with source:" + adSource.name);

		AdReporter.reportAdFailed(adUnitId, "all", adError.toString());

		if (listener != null) {
			listener.onAdFailedToLoad(adSource.id, adError);
		}
	}

	/**
	 * A new adapter starts as LOADING; registering the same source id again replaces the earlier
	 * entry in both maps.
	 */
	private void addAdAdapter(AdSource adSource, T adapter) {
		Logger.debug("SimultaneousMediator", "addAdAdapter() ad source:" + adSource.name);

		// register adapter
		AdapterInfo adAdapterInfo = new AdapterInfo();
		adAdapterInfo.adapter = adapter;
		adAdapterInfo.state = LoadState.LOADING;
		adapterInfos.put(adSource.id, adAdapterInfo);
		adSourceById.put(adSource.id, adSource);
	}

	/**
	 * The entry stays in both maps with its adapter destroyed, so mediate can still record and see
	 * it as FAILED.
	 */
	private void releaseFailedAdapter(int adId) {
		Logger.debug("SimultaneousMediator", "releaseFailedAdapter() adId:" + adId);

		AdapterInfo adAdapterInfo = adapterInfos.get(adId);
		if (adAdapterInfo != null) {
			// release failed ad
			adAdapterInfo.adapter.setAdListener(null);
			adAdapterInfo.adapter.destroy();
		}
	}

	/**
	 * Destroys every registered adapter except the winner's, and leaves all entries in the maps.
	 */
	private void releaseLosers(int winnerId) {
		Logger.debug("SimultaneousMediator", "releaseLosers() winnerId:" + winnerId);

		for (AdSource adSource : adSourceById.values()) {
			if (adSource.id != winnerId) {
				AdapterInfo adapterInfo = adapterInfos.get(adSource.id);
				if (adapterInfo != null) {
					adapterInfo.adapter.setAdListener(null);
					adapterInfo.adapter.destroy();
				}
			}
		}
	}

	private String getAdSourceName(int adSourceId) {
		for (AdSource adSource : adSources) {
			if (adSource.id == adSourceId)
				return adSource.name;
		}
		return "unknown";
	}

	/**
	 * Every call resets state and destroys previous adapters before starting, even after an
	 * earlier load succeeded.
	 */
	public void loadAd() {
		loaded = false;
		destroy();
		currentSourceIndex = 0;
		hasWinner = false;

		Logger.debug("SimultaneousMediator", "loadAd() loaded:" + hasWinner);

		// The limit is decremented only when an adapter is registered, so sources that yield none
		// don't use it up. Example: maxAdapters 2 with sources [A, B, C] all creatable registers A
		// and B and leaves C unused. With a limit of 0 or less the do-while still registers one
		// adapter.
		int simultaneousLimit = config.maxAdapters;

		AdReporter.reportLoadStart(adUnitId);
		do {
			// get a new ad adapter
			Pair<AdSource, T> pair = nextAvailableAdapter();
			if (pair == null) {
				// this means no more available
				Logger.debug("SimultaneousMediator", "no available adapter now!");
				break;
			}
			if (pair.second == null) {
				Logger.debug("SimultaneousMediator", "failed to load adapter, fetch next!");
			} else {
				// register adapter
				addAdAdapter(pair.first, pair.second);
				AdReporter.reportSourceRequest(adUnitId, pair.first.name);
				simultaneousLimit--;
			}
		} while (simultaneousLimit > 0);

		// An empty map means no source yielded an adapter; the listener gets id -1 and error code
		// 1.
		if (adapterInfos.isEmpty()) {
			// all the adapters has failed, notify the failure
			AdError error = new AdError(1);
			AdReporter.reportAdFailed(adUnitId, "all", error.toString());
			if (listener != null) {
				listener.onAdFailedToLoad(-1, error);
			}
		} else {
			// Loads start only after every adapter is registered, so a callback fired during
			// loadAd finds its entry in adapterInfos when mediate reads it.
			for (AdapterInfo adapterInfo : adapterInfos.values()) {
				if (adapterInfo.adapter != null) {
					adapterInfo.adapter.setAdListener(this);
					adapterInfo.adapter.loadAd();
				}
			}
		}

		if (!AdLoadScheduler.getInstance().isRunning()) {
			AdLoadScheduler.getInstance().setRunning(true);
		}
		AdLoadScheduler.getInstance().schedule();

	}

	public boolean hasWinner() {
		return hasWinner;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Sources switched off in SwitchConfigManager, disabled for this unit in AdManager, or for
	 * which the factory returns null are skipped and still advance the cursor.
	 */
	private Pair<AdSource, T> nextAvailableAdapter() {
		Logger.debug("SimultaneousMediator", "nextAvailableAdapter() currentAdSourceIndex:" + currentSourceIndex);
		// loadAd resets currentSourceIndex. Each call of this method carries on past the sources
		// that earlier calls in the same load consumed.
		while (adSources != null && currentSourceIndex < adSources.size()) {
			AdSource adSource = adSources.get(currentSourceIndex);
			boolean enabled = SwitchConfigManager.getInstance().isAdSourceEnabled(adSource);
			boolean available = !AdManager.getInstance().isAdSourceDisabled(adUnitId, adSource.id);
			Logger.debug("SimultaneousMediator", "nextAvailableAdapter() choose ad source:" + adSource.name + ", enable:" + (enabled && available) + ", at index:" + currentSourceIndex);
			currentSourceIndex++;
			if (enabled && available) {
				WeightedPicker weightedPicker = new WeightedPicker();
				weightedPicker.values = adSource.values;
				weightedPicker.adSourceId = adSource.id;
				weightedPicker.lowerBound = adSource.lowerBound;
				weightedPicker.retryLimit = adSource.retryLimit;
				weightedPicker.upperBound = config.upperBound;
				T newAdapter = (T) adapterFactory.createAdapter(adSource.id, weightedPicker);
				Logger.debug("SimultaneousMediator", "nextAvailableAdapter() choose ad source:" + adSource.name + ", newAdapter:" + newAdapter);
				if (newAdapter != null) {
					return new Pair<AdSource, T>(adSource, newAdapter);
				}
			}
		}
		Logger.error("SimultaneousMediator", "nextAvailableAdapter() failed to find ad adapter, load ad failed");
		return null;
	}

	@Override
	public void onAdLoaded(int adSourceId) {
		Logger.debug("SimultaneousMediator", "onAdLoaded() adSourceId:" + adSourceId);

		AdReporter.reportSourceLoaded(adUnitId, getAdSourceName(adSourceId));

		// Set on any source's success, including one that mediate does not pick yet because a
		// higher-priority source is still loading.
		loaded = true;
		mediate(adSourceId, LoadState.LOADED, null);
	}

	@Override
	public void onAdFailedToLoad(int adSourceId, AdError adError) {
		Logger.debug("SimultaneousMediator", "onAdFailedToLoad() adError:" + adError + ", adSourceId:" + adSourceId);

		// source 0 is disabled for this ad unit on error codes 3 and 1
		if (adSourceId == 0) {
			if (adError.errorCode == 3 || adError.errorCode == 1) {
				AdManager.getInstance().disableAdSource(adUnitId, adSourceId);
			}
		}

		AdReporter.reportSourceFailed(adUnitId, getAdSourceName(adSourceId), adError.toString());

		releaseFailedAdapter(adSourceId);

		mediate(adSourceId, LoadState.FAILED, adError);
	}

	@Override
	public void onAdOpened(int adSourceId) {
		Logger.debug("SimultaneousMediator", "onAdOpened() adSourceId:" + adSourceId);
		if (listener != null) {
			listener.onAdOpened(adSourceId);
		}
	}

	@Override
	public void onAdClosed(int adSourceId) {
		Logger.debug("SimultaneousMediator", "onAdClosed() adSourceId:" + adSourceId);
		if (listener != null) {
			listener.onAdClosed(adSourceId);
		}
	}

	public void setListener(AdSourceListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the winner's adapter; before a winner is chosen, or after destroy has cleared the
	 * maps, nothing happens.
	 */
	public void show() {
		Logger.debug("SimultaneousMediator", "show() loaded:" + hasWinner);
		if (hasWinner) {
			AdapterInfo adapterInfo = adapterInfos.get(winnerId);
			if (adapterInfo != null) {
				adapterInfo.adapter.show();
				AdReporter.reportAdShown(adUnitId, adSourceById.get(winnerId).name);
			}
		}
	}

	public void destroy() {
		Logger.debug("SimultaneousMediator", "destroy()");
		for (AdapterInfo adapterInfo : adapterInfos.values()) {
			if (adapterInfo.adapter != null) {
				adapterInfo.adapter.setAdListener(null);
				adapterInfo.adapter.destroy();
			}
		}
		adapterInfos.clear();
		adSourceById.clear();
	}

	/**
	 * Null until mediate has chosen a winner, and again after destroy clears adapterInfos.
	 */
	public T getLoadedAdapter() {
		T result = null;
		if (hasWinner) {
			AdapterInfo adapterInfo = adapterInfos.get(winnerId);
			if (adapterInfo != null) {
				result = adapterInfo.adapter;
			}
		}

		return result;
	}

	/**
	 * Skips the first source in sort order and returns the next one marked LOADED. Returns null
	 * until some source has loaded in this load, and once a winner is chosen, since releaseLosers
	 * has then destroyed every other adapter.
	 */
	public T getLoadedBackupAdapter() {

		if (!loaded || hasWinner) {
			return null;
		}

		T result = null;
		List<AdSource> loadedSourcelist = new ArrayList<AdSource>();
		loadedSourcelist.addAll(adSourceById.values());
		Collections.sort(loadedSourcelist);
		int size = loadedSourcelist.size();
		// Example: sorted [A LOADING, B LOADED, C LOADING] returns B's adapter; sorted [A FAILED,
		// B LOADING, C LOADED] passes over B and returns C's.
		for (int index = 1; index < size; ++index) {
			AdSource adSource = loadedSourcelist.get(index);
			AdapterInfo adapterInfo = adapterInfos.get(adSource.id);
			Logger.debug("SimultaneousMediator", "getLoadedBackupAdapter:" + index + ", adapter:" + adapterInfo.adapter + ", adAdapterInfo.state" + adapterInfo.state);
			if (adapterInfo.state == LoadState.LOADED) {
				result = adapterInfo.adapter;
				break;
			}
		}

		return result;
	}

	/**
	 * Records the new state for adSourceId, then scans sources in sorted order. The first LOADED
	 * source wins if every source ahead of it has FAILED. A LOADING source ahead stops the scan to
	 * wait. If all have FAILED, the last one's id and the given error go to the listener. Example:
	 * sorted [A, B] with A LOADING and B LOADED waits; when A then fails, B wins.
	 */
	protected void mediate(int adSourceId, LoadState loadState, AdError adError) {
		// Precondition: adSourceId must have been registered in adapterInfos by loadAd.
		adapterInfos.get(adSourceId).state = loadState;

		Logger.debug("SimultaneousMediator", "mediate() adSourceId:" + adSourceId + ", loadAdState:" + loadState.name());
		logLoadingState();

		ArrayList<AdSource> loadedSourcelist = new ArrayList<AdSource>();
		loadedSourcelist.addAll(adSourceById.values());
		Collections.sort(loadedSourcelist);
		int size = loadedSourcelist.size();
		for (int index = 0; index < size; ++index) {
			AdSource adSource = loadedSourcelist.get(index);
			AdapterInfo adapterInfo = adapterInfos.get(adSource.id);
			// The only place a winner is chosen; releaseLosers detaches and destroys every other
			// adapter before the listener is told.
			if (adapterInfo.state == LoadState.LOADED) {
				hasWinner = true;
				winnerId = adSource.id;
				releaseLosers(winnerId);
				notifyLoadedToUser(adSource);
				break;
			} else if (adapterInfo.state == LoadState.FAILED) {
				// FAILED sources are passed over; reaching the last index with FAILED means every
				// registered source has failed, so the failure is reported once.
				if (index == size - 1) {
					notifyFailureToUser(adSource, adError);
					break;
				}
			} else {
				// this means the high priority one is still loading
				Logger.debug("SimultaneousMediator", "mediate() high priority ad source is in loading state, just waiting");
				break;
			}
		}
	}

	/**
	 * Builds one string of {name:STATE} pairs for all registered sources, in map iteration order.
	 */
	protected void logLoadingState() {
		StringBuilder builder = new StringBuilder();
		for (AdSource adSource : adSourceById.values()) {
			builder.append("{").append(adSource.name).append(":").append(adapterInfos.get(adSource.id).state.name()).append("}");
		}
		Logger.debug("SimultaneousMediator", "Ad Loading State --> " + builder.toString());
	}

	/**
	 * Load state of one adapter; mediate decides only once the sources ahead of a LOADED one have
	 * all reached FAILED.
	 */
	enum LoadState {
		LOADING, LOADED, FAILED,
	}

	/**
	 * Pairs an adapter with its load state; as an inner class it can use the mediator's type T.
	 */
	class AdapterInfo {

		public LoadState state;
		public T adapter;
	}

}
