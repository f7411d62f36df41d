package com.melnovio.speedwifilibrary.api;

/** Why {@link SpeedWiFiManager#connect} failed. */
public enum ConnectErrorType {
    /** The network could not be configured (unsupported security or rejected by the system). */
    CONFIG_ERROR,
    /** The access point rejected the password. */
    PASSWORD_ERROR,
    /** No connection to the access point within the attempts. */
    CONNECT_TIMEOUT,
    /** Connected to the access point, but the internet is not reachable through it. */
    NET_WORK_ERROR
}
