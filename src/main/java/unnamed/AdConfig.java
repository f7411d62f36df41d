/*
 * Holds one unit's loading policy as public fields. AdManager stores it by unit, and NativeAdCore
 * reads mode to choose the mediator.
 */
package unnamed;

/**
 * The policy of one ad unit (placement).
 */
public class AdConfig {
    public String unitId;
    /** 1: all sources load at once (SimultaneousMediator); 0: one after another (SequentialMediator). */
    public int mode;
    /** How many sources a simultaneous load requests at once. */
    public int maxAdapters;
    /** Copied into each source's WeightedPicker. */
    public int upperBound;

    /**
     * A plain value holder; no field is range-checked.
     */
    public AdConfig(String unitId, int mode, int maxAdapters, int upperBound) {
        this.unitId = unitId;
        this.mode = mode;
        this.maxAdapters = maxAdapters;
        this.upperBound = upperBound;
    }

    /**
     * Printed in NativeAdCore's load log.
     */
    @Override
    public String toString() {
        return "AdConfig{unitId=" + unitId + ", mode=" + mode + ", maxAdapters=" + maxAdapters + ", upperBound=" + upperBound + "}";
    }
}
