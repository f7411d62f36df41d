package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultConfigs {
        /**
         * Clears first, so the map ends with exactly these two keys whatever it held before.
         */
        public void fillPolicies(HashMap<String, AdConfig> hashMap) {
            hashMap.clear();
            hashMap.put("native_connect_success", new AdConfig("native_connect_success", 1, 2, 30));
            hashMap.put("native_boost_success", new AdConfig("native_boost_success", 1, 2, 30));
        }

        /**
         * Uses the same keys as fillPolicies. Connect maps to placement 135232 and boost to
         * 135231, each with a single DU source.
         */
        public void fillPlacements(HashMap<String, List<AdSource>> hashMap) {
            hashMap.clear();
            List<AdSource> arrayList = new ArrayList<>();
            arrayList.add(new AdSource("DU", 3, "135232", 0, 0));
            hashMap.put("native_connect_success", arrayList);
            List<AdSource> arrayList2 = new ArrayList<>();
            arrayList2.add(new AdSource("DU", 3, "135231", 0, 0));
            hashMap.put("native_boost_success", arrayList2);
        }
}
