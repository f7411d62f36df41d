// Stand-in of HitBuilders in package com.google.android.gms.analytics (not the real thing): EventBuilder
// builds the field map of one event hit, keyed by plain field names.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        /**
         * Plain keys here; Google Analytics' builder uses parameters like &ec, &ea, &el, &ev and
         * &cd with the index.
         */
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder setCategory(String category) {
            map.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("value", Long.toString(value));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            map.put("dimension" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }
}
