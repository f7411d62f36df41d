/*
 * Fills caller-supplied maps with default flags: each map is cleared, then gets either the two
 * placement keys or five network names, all set to true.
 */
package unnamed;

import java.util.HashMap;

public class DefaultFlags {
    public void fillNativeFlags(HashMap<String, Boolean> hashMapForNative) {
        hashMapForNative.clear();
        hashMapForNative.put("native_connect_success", true);
        hashMapForNative.put("native_boost_success", true);
    }

    public void fillNetworkFlags(HashMap<String, Boolean> hashMapForNetwork) {
        hashMapForNetwork.clear();
        hashMapForNetwork.put("AdMob", true);
        hashMapForNetwork.put("RalreDex", true);
        hashMapForNetwork.put("Facebook", true);
        hashMapForNetwork.put("MobV", true);
        hashMapForNetwork.put("DU", true);
    }
}
