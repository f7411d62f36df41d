// Stand-in of the app wall handler of the ad SDK in package com.mobvista.msdk.out (not the real
// thing): it counts the walls asked for and opens nothing.
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.Map;

public class MvWallHandler {
    /** How many times a wall was opened in this process. */
    public static int opened;

    public MvWallHandler(Map<String, Object> properties, Context context) {
    }

    public void startWall() {
        opened++;
    }
}
