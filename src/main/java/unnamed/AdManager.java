/*
 * Holds three maps keyed by unit id: policies, ordered source lists and disabled source ids. init
 * fills the first two from DefaultConfigs under the instance lock. After that, NativeAdCore and
 * the mediators query the maps through the synchronized getters, and disableAdSource adds to the
 * third map. Every accessor locks the same instance, so reads and writes from different threads
 * are serialized.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The placement registry: each ad unit's policy and its ad sources, filled from DefaultConfigs,
 * plus the sources disabled per unit (for the rest of the process) after errors.
 */
public class AdManager {

    private static AdManager instance;

    private final HashMap<String, AdConfig> adUnits = new HashMap<>();
    private final HashMap<String, List<AdSource>> adSources = new HashMap<>();
    private final HashMap<String, Set<Integer>> disabledSources = new HashMap<>();

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context) {
        // DefaultConfigs is built outside the lock, and only filling the maps holds it. Because
        // the getters also lock, they never see a half-filled map.
        DefaultConfigs defaults = new DefaultConfigs();
        synchronized (this) {
            defaults.fillPolicies(adUnits);
            defaults.fillPlacements(adSources);
        }
        Logger.debug("AdManager", "init() units:" + adUnits.keySet());
    }

    /**
     * Null for an unknown unit.
     */
    public synchronized AdConfig getAdUnit(String placementId) {
        return adUnits.get(placementId);
    }

    /**
     * The unit's sources in priority order; empty, never null, when the unit has none.
     */
    public synchronized List<AdSource> getAdSources(String unitId) {
        List<AdSource> sources = adSources.get(unitId);
        // For a known unit the stored list itself is returned, so a caller that changes it changes
        // the registry. An unknown unit gets a fresh empty list each time.
        return sources != null ? sources : new ArrayList<AdSource>();
    }

    public synchronized boolean isAdSourceDisabled(String unitId, int sourceId) {
        Set<Integer> disabled = disabledSources.get(unitId);
        // The per-unit set is created on the first disable, so a unit never disabled has no entry
        // and always returns false.
        return disabled != null && disabled.contains(sourceId);
    }

    public synchronized void disableAdSource(String unitId, int sourceId) {
        Logger.info("AdManager", "disableAdSource() unit:" + unitId + ", source:" + sourceId);
        Set<Integer> disabled = disabledSources.get(unitId);
        if (disabled == null) {
            disabled = new HashSet<>();
            disabledSources.put(unitId, disabled);
        }
        // Disabling the same id twice changes nothing, since the set holds each id once.
        disabled.add(sourceId);
    }
}
