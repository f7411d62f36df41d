/*
 * Describes one network entry of a unit, with its sort order fixed at construction from a
 * process-wide counter. The n-th AdSource created gets priority n-1, so sorting any list puts
 * earlier-created sources first, whatever the unit.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * One ad network configured for a unit. Sources sort in the order they were configured (created),
 * the first configured first: that is the priority the mediators rank by.
 */
public class AdSource implements Comparable<AdSource> {

    private static int configured = 0;

    /** The network key, e.g. "DU", "Facebook", "MobV"; the switch config enables sources by it. */
    public String name;
    /** The network type id the adapter factories map to an adapter class. */
    public int id;
    /** The network's placement ids, from the comma-separated value. */
    public List<String> values;
    public int lowerBound;
    public int retryLimit;
    private final int priority;

    public AdSource(String name, int id, String value, int lowerBound, int retryLimit) {
        this.name = name;
        this.id = id;
        // "a,b" gives ["a","b"], and a value without commas gives a one-element list.
        // Arrays.asList makes the list fixed-size, so adding to it throws.
        this.values = Arrays.asList(value.split(","));
        this.lowerBound = lowerBound;
        this.retryLimit = retryLimit;
        // Locking on the class gives concurrent constructions distinct, increasing priorities.
        synchronized (AdSource.class) {
            this.priority = configured++;
        }
    }

    @Override
    public int compareTo(AdSource other) {
        return Integer.compare(priority, other.priority);
    }
}
