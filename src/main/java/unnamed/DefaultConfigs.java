/*
 * Fills caller-supplied maps with built-in ad settings for two placement keys, clearing each map
 * first so it ends up holding exactly those two entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultConfigs {
        public void fillPolicies(HashMap<String, AdConfig> policies) {
            policies.clear();
            policies.put("native_connect_success", new AdConfig("native_connect_success", 1, 2, 30));
            policies.put("native_boost_success", new AdConfig("native_boost_success", 1, 2, 30));
        }

        public void fillPlacements(HashMap<String, List<AdSource>> placements) {
            placements.clear();
            List<AdSource> connectSources = new ArrayList<>();
            // Each placement key maps to a one-element list, and these ids match the pids that
            // NativeConfigPusher sends.
            connectSources.add(new AdSource("DU", 3, "135232", 0, 0));
            placements.put("native_connect_success", connectSources);
            List<AdSource> boostSources = new ArrayList<>();
            boostSources.add(new AdSource("DU", 3, "135231", 0, 0));
            placements.put("native_boost_success", boostSources);
        }
}
