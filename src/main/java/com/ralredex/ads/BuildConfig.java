package com.ralredex.ads;

/**
 * The ad SDK's build settings.
 */
public final class BuildConfig {

    /**
     * Backup hosts of the remote switch config (scheme://host[:port], no trailing slash), from the
     * setting ralredex.ad_hosts (comma-separated); empty when it is unset.
     */
    public static String[] AD_HOST_BAK = hosts(System.getProperty("ralredex.ad_hosts", ""));

    private static String[] hosts(String setting) {
        return setting.trim().isEmpty() ? new String[0] : setting.trim().split("\\s*,\\s*");
    }
}
