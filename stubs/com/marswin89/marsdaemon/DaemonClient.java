// Stand-in of the process daemon library's DaemonClient (not the real thing): it keeps the
// configuration and starts no process.
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonClient {
    public final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
    }
}
