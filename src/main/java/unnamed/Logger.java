/*
 * A thin static wrapper over android.util.Log with four levels. String.valueOf turns a null
 * message into the text "null" instead of passing null to Log.
 */
package unnamed;

import android.util.Log;

/**
 * The ad SDK's log helper (not the app's com.melnovio.netmaster.util.Logger).
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
