package com.melnovio.speedwifilibrary.api;

/**
 * Steps of {@link SpeedWiFiManager#connect}, called on the main thread in this order:
 * onProgress (number of attempts), onChange (attempt n started: building the connection),
 * onStart2 (associated: IP assignment), onDisconnect (IP assigned: identity check),
 * onCancel (identity checked: internet check), then onSuccess or onFailure.
 * A failure can end the run at any step.
 */
public interface WifiEventListener {
    void onProgress(String ssid, int stepCount);

    void onChange(String ssid, int step);

    void onStart2(String ssid);

    void onDisconnect(String ssid);

    void onCancel(String ssid);

    void onSuccess(String ssid, boolean isOnline);

    void onFailure(String ssid, ConnectErrorType errorType);
}
