package com.melnovio.speedwifilibrary.api;

import android.location.Location;

/**
 * What the host app tells the library about itself. The app's analytics tracker is handed over as
 * is; the library keeps it opaque.
 */
public interface AppInfoProvider {
    String getAppKey();

    Location getLocation();

    String getChannel();

    String getDeviceId();

    Object getTracker();
}
