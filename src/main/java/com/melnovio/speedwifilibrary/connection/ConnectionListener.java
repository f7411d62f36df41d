/*
 * Receives one verdict per ConnectionWatcher start; connected is true exactly when type is 1.
 */
package com.melnovio.speedwifilibrary.connection;

/**
 * Result of one {@link ConnectionWatcher} check, on the main thread. type: 1 online,
 * 2 no network, 3 connected but the internet is not reachable (invalid network or login portal).
 */
public interface ConnectionListener {
    void onResult(boolean connected, int type);
}
