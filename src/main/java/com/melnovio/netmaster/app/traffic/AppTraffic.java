/*
 * Holds one app's traffic for display. The package name is fixed when the object is made, while
 * icon, label, bytes and total bytes are filled in later through setters.
 * TrafficDatabase.getDailyTraffic sets only the bytes, and TrafficAdapter reads the icon, label
 * and bytes to draw a row.
 */
package com.melnovio.netmaster.app.traffic;

import android.graphics.drawable.Drawable;

public class AppTraffic {
    private Drawable icon;
    private String packageName;
    private String label;
    private long bytes;
    private long totalBytes;

    public AppTraffic(String appPackageName) {
        packageName = appPackageName;
    }

    public String getLabel() {
        return label;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getBytes() {
        return bytes;
    }
}
