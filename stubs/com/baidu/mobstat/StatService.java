// Stand-in of the statistics SDK's StatService in package com.baidu.mobstat (not the real thing): it
// records the events handed to it and never reaches a server.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    /** Events as "id|label|count", in the order received. */
    public static final List<String> events = new ArrayList<>();

    /**
     * Only kept in this list here; Baidu's StatService reports the event to its servers.
     */
    public static void onEvent(Context context, String eventId, String label, int count) {
        events.add(eventId + "|" + label + "|" + count);
    }

    public static void setAppChannel(Context context, String appChannel, boolean saveChannel) {
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
    }

    /** Obfuscated switch the app calls once at start. */
    public static void a(Context context, boolean enabled) {
    }
}
