// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Hands the network SDK its placement config; the stand-in only logs it.
 */
public class ConfigSender {

    public static void send(Context context, String config) {
        Log.d("ConfigSender", "send() " + config);
    }
}
