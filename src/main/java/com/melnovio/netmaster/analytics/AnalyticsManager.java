/*
 * Turns app events into analytics hits through one lazily created instance holding a single
 * Tracker. Each public report method fixes the event category, and usually the action, then calls
 * the private four-argument send. That send builds the hit, adds the optional label and the stored
 * channel, and sends it. initTracker has to run first: send quietly skips hits until then, whereas
 * setScreenName calls the tracker directly.
 */
package com.melnovio.netmaster.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Singleton over one analytics Tracker. Every reportXxx sends one event (category, action, label,
 * value); the channel set with setCustomDimension goes with each as custom dimension 1.
 */
public class AnalyticsManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsManager instance;

    private Tracker tracker;
    private String customDimension;

    private AnalyticsManager() {
    }

    /**
     * synchronized so that two threads calling at once still get the same instance.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Each call builds a new Tracker from the XML resource and replaces the old one for all later
     * hits.
     */
    public void initTracker(Context context, int xmlRes) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(xmlRes);
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Kept until changed; every later hit carries it, and null stops the dimension from being
     * sent.
     */
    public void setCustomDimension(String dimension) {
        customDimension = dimension;
    }

    /**
     * Unlike send, this has no null check, so initTracker must have run before it.
     */
    public void setScreenName(String screenName) {
        tracker.setScreenName(screenName);
    }

    /** Events before initTracker have no tracker to go to and are dropped. */
    private void send(String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setValue(value);
        // A null label leaves the hit without one rather than sending an empty label.
        if (label != null) {
            builder.setLabel(label);
        }
        if (customDimension != null) {
            builder.setCustomDimension(1, customDimension);
        }
        tracker.send(builder.build());
    }

    /**
     * Events without a number are sent with value 0.
     */
    private void send(String category, String action, String label) {
        send(category, action, label, 0);
    }

    public void reportRunApp() {
        send("App", "run", null);
    }

    public void reportInitializeSdk() {
        send("App", "initializeSdk", null);
    }

    public void reportAddRemark(String from, String ssid) {
        send("Remark", from, ssid);
    }

    public void reportApCapabilities(String capabilities) {
        send("Connect", "capabilities", capabilities);
    }

    public void reportAutoConnect(String label) {
        send("AutoConnect", "click", label);
    }

    public void reportCancelConnect() {
        send("Connect", "cancel", null);
    }

    public void reportClickConnect() {
        send("PopupMenu", "connect", null);
    }

    public void reportClickDisconnect() {
        send("PopupMenu", "disconnect", null);
    }

    public void reportClickForget() {
        send("PopupMenu", "forget", null);
    }

    public void reportClickShare() {
        send("PopupMenu", "share", null);
    }

    public void reportClickInputPsk() {
        send("PopupMenu", "inputPsk", null);
    }

    public void reportClickReport() {
        send("PopupMenu", "report", null);
    }

    public void reportDailyTraffic(String action, String label) {
        send("DailyTraffic", action, label);
    }

    /**
     * The kilobyte count goes out as the event value, not as a label.
     */
    public void reportDataUsage(String action, long kb) {
        send("DataUsage", action, null, kb);
    }

    public void reportDeviceAdmin(String action) {
        send("DeviceAdmin", action, null);
    }

    public void reportDeviceList(String action) {
        send("DeviceList", action, null);
    }

    public void reportError(String action, String label) {
        send("Error", action, label);
    }

    public void reportEvent(String action, String label) {
        send("Event", action, label);
    }

    public void reportException(String action, String label) {
        send("Exception", action, label);
    }

    public void reportFreeApNotification(String ssid) {
        send("FreeApNotification", "show", ssid);
    }

    public void reportNetworkBoost(String from) {
        send("NetworkBoost", "start", from);
    }

    public void reportNetworkCheck(String action, String label) {
        send("NetworkCheck", action, label);
    }

    public void reportNetworkFastBoost(String action) {
        send("NetworkFastBoost", action, null);
    }

    /**
     * The cast truncates the rating toward zero, so 4.5 stars is sent as 4.
     */
    public void reportRateUs(float rating) {
        send("RateUs", "rate", null, (long) rating);
    }
}
