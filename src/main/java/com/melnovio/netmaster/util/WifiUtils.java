/*
 * A thin wrapper that delegates entirely to SpeedWiFiManager.unquote, so app code unquotes SSIDs
 * through one helper.
 */
package com.melnovio.netmaster.util;

import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

public class WifiUtils {
    /** Drops the double quotes WifiInfo.getSSID() puts around a UTF-8 SSID. */
    public static String formatSsid(String ssid) {
        return SpeedWiFiManager.unquote(ssid);
    }
}
