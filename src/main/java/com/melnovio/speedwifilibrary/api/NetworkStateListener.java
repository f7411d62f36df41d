/*
 * A callback contract with one method per event kind; an implementer must provide every method,
 * because there is no adapter with empty defaults.
 */
package com.melnovio.speedwifilibrary.api;

import android.net.NetworkInfo;

/** System Wi-Fi and connectivity events, called on the main thread. */
public interface NetworkStateListener {
    void onConnected();

    void onDisconnected();

    void onStateChanged(NetworkInfo.DetailedState state);

    void onScanStarted();

    void onScanFinished();

    void onMobileDataChanged(boolean connected);

    void onWifiEnabled();

    void onWifiDisabled();

    void onNetworkLost();
}
