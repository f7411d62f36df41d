/*
 * A single-method interface; check success before using data, which can be null.
 */
package com.melnovio.speedwifilibrary.api;

/** Answer of a server call, delivered on the main thread; data is the response body or null. */
public interface ResultCallback {
    void onResult(String data, boolean success);
}
