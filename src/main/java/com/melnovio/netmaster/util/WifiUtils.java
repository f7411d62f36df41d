package com.melnovio.netmaster.util;

public class WifiUtils {
    /** Drops the double quotes WifiInfo.getSSID() puts around a UTF-8 SSID. */
    public static String formatSsid(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
