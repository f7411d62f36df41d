/*
 * Callback that TrafficManager.updateDailyTraffic invokes on its caller's thread, with the summed
 * bytes and a three-slot icon array.
 */
package com.melnovio.netmaster.app.traffic;

import android.graphics.drawable.Drawable;

/**
 * Receives the day's report: the bytes used today and the icons of the three apps that used the
 * most (an entry is null when fewer apps used traffic).
 */
public interface TrafficListener {
    void onDailyReport(long usage, Drawable[] icons);
}
