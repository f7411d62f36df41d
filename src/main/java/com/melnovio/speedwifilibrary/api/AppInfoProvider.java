/*
 * Implemented by the host and queried by the library, with each getter answering at the moment it
 * is called.
 */
package com.melnovio.speedwifilibrary.api;

import android.location.Location;

import com.google.android.gms.analytics.Tracker;

/** What the host app tells the library about itself. */
public interface AppInfoProvider {
    String getAppKey();

    Location getLocation();

    String getChannel();

    String getDeviceId();

    Tracker getTracker();
}
