/*
 * A serializable value object whose package-private fields are filled by
 * SpeedWiFiAccessPointManager.build and then read by the app through getters; only password,
 * remark, state and verified have setters. Security is not stored but derived from the
 * capabilities string on every call, and isOpenOrSaved depends on that.
 */
package com.melnovio.speedwifilibrary.api;

import java.io.Serializable;

/**
 * One access point as the app shows it: getCapabilities() is the capabilities string of the scan
 * result, getPassword() the password the user typed, getState() the state code (STATE_*; the app
 * sets 4 for a typed password), getSignalLevel() the 0-100 signal level like getLevel(), and
 * isOpenOrSaved() means "connects without asking for a password" (open, saved or shared).
 */
public class AccessPointInfo implements Serializable {
    /**
     * A fixed value, so serialized copies, for example ones passed in an Intent, stay readable as
     * long as the set of fields stays the same.
     */
    private static final long serialVersionUID = 1L;

    /** State codes (getState). */
    static final int STATE_LOCKED = 0;
    static final int STATE_SAVED = 1;
    static final int STATE_SHARED = 2;
    static final int STATE_OPEN = 3;

    /** Security codes (getSecurity). */
    static final int SECURITY_EAP = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_OPEN = 3;

    String ssid;
    String bssid;
    String capabilities;
    String password;
    /**
     * Starts empty, so getRemark returns a string even before build or setRemark has run.
     */
    String remark = "";
    int state;
    /**
     * Already scaled to 0-100 by levelOf, not dBm.
     */
    int level;
    int failCount;
    /**
     * True when a saved configuration with this SSID exists; build sets it.
     */
    boolean saved;
    boolean verified;

    /**
     * Package-private, so only the library's own code creates fresh instances.
     */
    AccessPointInfo() {
    }

    /**
     * Copies every field, so changing the copy's password, remark, state or verified leaves the
     * original unchanged.
     */
    public AccessPointInfo(AccessPointInfo other) {
        ssid = other.ssid;
        bssid = other.bssid;
        capabilities = other.capabilities;
        password = other.password;
        remark = other.remark;
        state = other.state;
        level = other.level;
        failCount = other.failCount;
        saved = other.saved;
        verified = other.verified;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    /** The capabilities string, e.g. "[WPA2-PSK-CCMP][ESS]". */
    public String getCapabilities() {
        return capabilities;
    }

    /** The password typed by the user. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The remark, never null. */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        // Maps null to empty, which keeps the remark a string when saveAccessPoint writes it.
        this.remark = remark == null ? "" : remark;
    }

    /** The state code. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The signal level, 0-100. */
    public int getSignalLevel() {
        return getLevel();
    }

    public int getLevel() {
        return level;
    }

    public int getSecurity() {
        // Derived from capabilities on each call, so setState has no effect on it.
        return SpeedWiFiManager.securityOf(capabilities);
    }

    /** Failed connection attempts recorded for this network. */
    public int getFailCount() {
        return failCount;
    }

    /** Whether it connects without asking for a password: open, or saved (shared ones are saved too). */
    public boolean isOpenOrSaved() {
        // Only the security code and the saved flag count; the state field is never consulted, so
        // setState does not change the answer.
        return getSecurity() == SECURITY_OPEN || saved;
    }

    public boolean isSaved() {
        return saved;
    }

    /** Whether a network check has verified this network. */
    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
