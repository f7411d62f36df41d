// Stand-in of the process daemon library's DaemonConfigurations (not the real thing): it takes the
// two process configurations and the listener, and keeps nothing.
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonConfigurations {
    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonAssistantConfig,
                                DaemonListener listener) {
    }

    public static class DaemonConfiguration {
        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
        }
    }

    /** Callbacks of the daemon processes, which the app implements. */
    public interface DaemonListener {
        void onWatchDaemonDaed();

        void onPersistentStart(Context context);

        void onDaemonAssistantStart(Context context);
    }
}
