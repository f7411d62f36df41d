// Stand-in of the Mobvista SDK's app wall handler (not the real thing): it records that the wall was
// asked for and opens nothing.
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.Map;

public class MvWallHandler {
    /** How many times a wall was opened in this process. */
    public static int opened;

    private final Map<String, Object> properties;

    public MvWallHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public void startWall() {
        opened++;
    }
}
