// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Hands the DU SDK its placement config; the stand-in only logs it.
 */
public class ConfigSender {

    public static void send(Context context, String config) {
        Log.d("ConfigSender", "send() " + config);
    }
}
