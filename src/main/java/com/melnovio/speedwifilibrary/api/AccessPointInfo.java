package com.melnovio.speedwifilibrary.api;

import java.io.Serializable;

/**
 * One access point as the app shows it. Several getters keep the names the app calls although
 * they carry other values:
 * getPassword() is the capabilities string of the scan result, getErrorInfo() the password the
 * user typed, getSignalLevel() the state code (STATE_*; the app sets 4 for a typed password),
 * getSecurityType() the 0-100 signal level like getLevel(), and isSecured() means "connects
 * without asking for a password" (open, saved or shared).
 */
public class AccessPointInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** State codes (getSignalLevel). */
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
    String errorInfo;
    String identity = "";
    int signalLevel;
    int level;
    int failCount;
    boolean saved;
    boolean verified;

    AccessPointInfo() {
    }

    public AccessPointInfo(AccessPointInfo other) {
        ssid = other.ssid;
        bssid = other.bssid;
        capabilities = other.capabilities;
        errorInfo = other.errorInfo;
        identity = other.identity;
        signalLevel = other.signalLevel;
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
    public String getPassword() {
        return capabilities;
    }

    /** The password typed by the user. */
    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String password) {
        errorInfo = password;
    }

    /** The remark, never null. */
    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String remark) {
        identity = remark == null ? "" : remark;
    }

    /** The state code. */
    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int state) {
        signalLevel = state;
    }

    /** The signal level, 0-100. */
    public int getSecurityType() {
        return getLevel();
    }

    public int getLevel() {
        return level;
    }

    public int getSecurity() {
        return SpeedWiFiManager.securityOf(capabilities);
    }

    /** Failed connection attempts recorded for this network. */
    public int getFailCount() {
        return failCount;
    }

    public boolean isSecured() {
        return getSecurity() == SECURITY_OPEN || saved;
    }

    public boolean isSaved() {
        return saved;
    }

    /** Whether a network check has verified this network. */
    public boolean isEnabled() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
