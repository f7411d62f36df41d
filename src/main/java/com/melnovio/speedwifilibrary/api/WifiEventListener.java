/*
 * Receives the progress of one connect run for the requested SSID. stepCount equals the attempt
 * limit, step counts attempts from 1, and onAttemptStarted repeats for each retry. This code
 * always passes true as isOnline.
 */
package com.melnovio.speedwifilibrary.api;

/**
 * Steps of {@link SpeedWiFiManager#connect}, called on the main thread in this order:
 * onConnectStarted (number of attempts), onAttemptStarted (attempt n started: building the
 * connection), onAssigningIp (associated: IP assignment), onVerifyingIdentity (IP assigned:
 * identity check), onCheckingInternet (identity checked: internet check), then onSuccess or
 * onFailure.
 * A failure can end the run at any step.
 */
public interface WifiEventListener {
    void onConnectStarted(String ssid, int stepCount);

    void onAttemptStarted(String ssid, int step);

    void onAssigningIp(String ssid);

    void onVerifyingIdentity(String ssid);

    void onCheckingInternet(String ssid);

    void onSuccess(String ssid, boolean isOnline);

    void onFailure(String ssid, ConnectErrorType errorType);
}
