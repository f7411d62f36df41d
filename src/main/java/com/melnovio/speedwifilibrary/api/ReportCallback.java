/*
 * A single-method interface; each event arrives as a key and a value, both strings.
 */
package com.melnovio.speedwifilibrary.api;

/** Receives the library's own usage events (key, value). */
public interface ReportCallback {
    void onReport(String key, String value);
}
