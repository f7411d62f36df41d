/*
 * Holds one app's display data (package name, label, icon and a traffic figure) plus a checked
 * flag and a usage value that callers set after construction. Only checked and usage can change.
 */
package com.melnovio.netmaster.app.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private String packageName;
    private long traffic;
    private Drawable icon;
    private String label;
    private boolean checked;
    private long usage;

    public AppEntry(String packageName, long traffic, Drawable icon, String label) {
        this.packageName = packageName;
        this.traffic = traffic;
        this.icon = icon;
        this.label = label;
        // New entries start checked, with usage 0 until setUsage is called.
        checked = true;
        usage = 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getTraffic() {
        return traffic;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public long getUsage() {
        return usage;
    }
}
