/*
 * Mutable value object for one LAN device: MAC and IP are fixed by the constructor, while name and
 * icon resource have setters so they can change after creation.
 */
package com.melnovio.netmaster.app.model;

/**
 * One device of the LAN list: name (may be null until a manufacturer or service name is known),
 * MAC and IP address, and the icon drawn for its kind.
 */
public class DeviceInfo {
    private String name;
    private String mac;
    private String ip;
    private int iconRes;

    public DeviceInfo(String name, String mac, String ip, int iconRes) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Replaces the value getIconRes returns; the method name differs, but the field is the same.
     */
    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }
}
