// Stand-in of the process daemon library's DaemonClient (not the real thing): it starts no process.
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonClient {
    public DaemonClient(DaemonConfigurations configurations) {
    }

    public void onAttachBaseContext(Context base) {
    }
}
