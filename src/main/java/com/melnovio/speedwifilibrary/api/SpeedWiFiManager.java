/*
 * Holds all library state in static fields set by init, which registers one receiver that turns
 * system Wi-Fi, scan and connectivity broadcasts into NetworkStateListener calls, free access
 * point broadcasts and nudges to the running connect. connect builds a ConnectRun that configures
 * the network, re-enables it on a timer, moves through its stages from broadcasts and polling, and
 * ends with a ConnectionWatcher internet check. Server calls send form data plus the app's
 * identifying fields on a worker thread and answer on the main thread. Methods that reach the
 * system services need a successful init first.
 */
package com.melnovio.speedwifilibrary.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnovio.speedwifilibrary.connection.ConnectionListener;
import com.melnovio.speedwifilibrary.connection.ConnectionWatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's entry point over WifiManager and ConnectivityManager. Call {@link #init} once from
 * the application; listeners are called on the main thread.
 */
public class SpeedWiFiManager {
    /** System property: base URL of the library's server; unset, every server call fails. */
    public static final String SERVER_PROPERTY = "speedwifi.server";

    private static final String ACTION_PREFIX = "com.melnovio.speedwifilibrary.action.";
    private static final String ACTION_FREE_AP_CANCEL = ACTION_PREFIX + "FREE_AP_CANCEL";
    private static final String ACTION_FREE_AP_FOUND = ACTION_PREFIX + "FREE_AP_FOUND";
    private static final String ACTION_FREE_AP_SHOWN = ACTION_PREFIX + "FREE_AP_SHOWN";
    private static final String ACTION_FREE_AP_COUNT = ACTION_PREFIX + "FREE_AP_COUNT";
    static final String EXTRA_ACCESS_POINT = "intent_extra_accesspoint_info";
    static final String EXTRA_FREE_AP_COUNT = "intent_extra_free_accesspoint_count";

    /**
     * Enable attempts per connect run; with ATTEMPT_TIMEOUT_MS of 10000, a run that never
     * associates starts attempts at 0, 10 and 20 s and fails with CONNECT_TIMEOUT at about 30 s.
     */
    static final int CONNECT_ATTEMPTS = 3;
    static final long ATTEMPT_TIMEOUT_MS = 10000;
    /**
     * Interval at which ConnectRun polls the connection state, so the steps still advance if no
     * broadcast arrives.
     */
    private static final long POLL_MS = 500;
    /**
     * Used for both the connect and the read timeout of server requests, so one call can wait
     * about 20 s before failing.
     */
    private static final int SERVER_TIMEOUT_MS = 10000;

    /**
     * Set only by a successful init; until then they are null and every method that reaches them
     * throws.
     */
    static Context context;
    static WifiManager wifiManager;
    static ConnectivityManager connectivityManager;
    private static AppInfoProvider appInfo;
    private static ReportCallback reporter;
    private static BroadcastReceiver receiver;
    /**
     * Last seen mobile data state, seeded in init, so onMobileDataChanged fires only when the
     * state actually flips.
     */
    private static boolean mobileConnected;
    /**
     * The only connect run that may be live; connect and init stop it before replacing it, so its
     * timers never outlive it.
     */
    private static ConnectRun connectRun;
    /** SSID of the last "free AP found" broadcast, and those the app acknowledged as shown. */
    private static String freeApAnnounced;
    /**
     * Cleared when Wi-Fi reports a connection, so an SSID already shown may be offered again after
     * a later disconnect.
     */
    private static final Set<String> freeApShown = new HashSet<>();

    /**
     * Copy-on-write lists: a listener may add or remove listeners while being called, because each
     * loop walks a snapshot.
     */
    private static final List<WifiEventListener> wifiListeners = new CopyOnWriteArrayList<>();
    private static final List<NetworkStateListener> networkListeners = new CopyOnWriteArrayList<>();

    /** Returns whether the library is ready (Wi-Fi and connectivity services present). */
    public static synchronized boolean init(Context ctx, AppInfoProvider provider, ReportCallback reportCallback) {
        // Prefers the application context so the registered receiver lives with the process rather
        // than with one component.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without either service nothing is changed, and any earlier state stays in place.
        if (wm == null || cm == null) {
            return false;
        }
        if (receiver != null && context == app) {
            app.unregisterReceiver(receiver);
        }
        // A run in progress is stopped so its timers cannot fire against the new state.
        if (connectRun != null) {
            connectRun.stop();
            connectRun = null;
        }
        context = app;
        wifiManager = wm;
        connectivityManager = cm;
        appInfo = provider;
        reporter = reportCallback;
        // Re-initialising drops every listener and the free access point memory; callers must
        // register again after init.
        wifiListeners.clear();
        networkListeners.clear();
        freeApAnnounced = null;
        freeApShown.clear();
        // Seeds the mobile state so the first CONNECTIVITY_ACTION reports only a real change.
        mobileConnected = isMobileConnected();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_FREE_AP_SHOWN);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSystemEvent(intent);
            }
        };
        // Registered without a handler, so onReceive, and with it every NetworkStateListener call,
        // runs on the main thread.
        app.registerReceiver(receiver, filter);
        report("init", "ready");
        return true;
    }

    public static WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public static boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = connectivityManager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /**
     * onScanStarted is called before the scan request; the matching onScanFinished comes from
     * SCAN_RESULTS_AVAILABLE_ACTION in onSystemEvent.
     */
    public static void startScan() {
        for (NetworkStateListener l : networkListeners) {
            l.onScanStarted();
        }
        wifiManager.startScan();
    }

    /**
     * Configures and enables the network, then reports the steps (see {@link WifiEventListener})
     * as the system joins it. A saved network with no password given keeps its stored
     * credentials. A new connect abandons the one in progress.
     */
    public static void connect(String ssid, String bssid, String password, String capabilities, boolean shareAp) {
        // Stopping marks the old run DONE, so its late broadcasts or internet check result are
        // ignored and it reports nothing.
        if (connectRun != null) {
            connectRun.stop();
        }
        connectRun = new ConnectRun(ssid, password, capabilities, shareAp);
        connectRun.start();
    }

    /** Whether the network is configured on this device, so that it can be forgotten. */
    public static boolean isConfigured(String ssid) {
        return findConfiguration(ssid) != null;
    }

    /** Whether the capabilities are WEP's (whose keys may be 5 characters long). */
    public static boolean isWep(String capabilities) {
        return securityOf(capabilities) == AccessPointInfo.SECURITY_WEP;
    }

    /** Whether the capabilities are insecure: open or WEP. */
    public static boolean isInsecure(String capabilities) {
        int security = securityOf(capabilities);
        return security == AccessPointInfo.SECURITY_OPEN || security == AccessPointInfo.SECURITY_WEP;
    }

    public static void addWifiListener(WifiEventListener listener) {
        wifiListeners.add(listener);
    }

    public static void removeWifiListener(WifiEventListener listener) {
        wifiListeners.remove(listener);
    }

    public static void registerListener(NetworkStateListener listener) {
        networkListeners.add(listener);
    }

    public static void unregisterListener(NetworkStateListener listener) {
        networkListeners.remove(listener);
    }

    public static void addNetworkListener(NetworkStateListener listener) {
        registerListener(listener);
    }

    /** Manufacturer of each MAC: a JSON array whose element i is {mac_i: manufacturer}. */
    public static void queryManufacturers(List<String> macs, ResultCallback callback) {
        // Each MAC becomes its own encoded mac field, e.g. aa:bb and cc:dd give
        // mac=aa%3Abb&mac=cc%3Add; an empty list posts only the app fields.
        StringBuilder form = new StringBuilder();
        for (String mac : macs) {
            form.append(form.length() == 0 ? "" : "&").append("mac=").append(encode(mac));
        }
        request("/manufacturers", form.toString(), callback);
    }

    /** Sends the remark of a network to the server. */
    public static void sendRemark(String ssid, String remark, ResultCallback callback) {
        request("/remarks", "ssid=" + encode(ssid) + "&remark=" + encode(remark), callback);
    }

    /** The promoted-apps JSON shown after a network check. */
    public static void requireSpeedTestConfig(ResultCallback callback) {
        // A null form makes request use GET, with the app fields in the query string.
        request("/speedtest/config", null, callback);
    }

    /** Broadcast action: cancel the free access point notification. */
    public static String getFreeApCancelAction() {
        return ACTION_FREE_AP_CANCEL;
    }

    /** Broadcast action: a free access point was found (extra intent_extra_accesspoint_info). */
    public static String getFreeApFoundAction() {
        return ACTION_FREE_AP_FOUND;
    }

    /** Broadcast action: the free access point notification was shown. */
    public static String getFreeApShownAction() {
        return ACTION_FREE_AP_SHOWN;
    }

    /** Broadcast action: free access points counted (int extra intent_extra_free_accesspoint_count). */
    public static String getFreeApCountAction() {
        return ACTION_FREE_AP_COUNT;
    }

    /**
     * Checks are ordered by precedence: [WPA2-EAP-CCMP] is EAP even though other tokens follow,
     * [WPA2-PSK-CCMP][ESS] is PSK, a string naming only WEP is WEP, and null, empty or unmatched
     * capabilities count as open.
     */
    static int securityOf(String capabilities) {
        String caps = capabilities == null ? "" : capabilities;
        if (caps.contains("EAP")) {
            return AccessPointInfo.SECURITY_EAP;
        }
        // SAE (WPA3 personal) is grouped with PSK because both join with a password.
        if (caps.contains("PSK") || caps.contains("SAE")) {
            return AccessPointInfo.SECURITY_PSK;
        }
        if (caps.contains("WEP")) {
            return AccessPointInfo.SECURITY_WEP;
        }
        return AccessPointInfo.SECURITY_OPEN;
    }

    /**
     * Returns the first saved network whose unquoted SSID equals ssid, or null when nothing
     * matches, ssid is null or the system returns no list.
     */
    static WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null && ssid != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(unquote(config.SSID))) {
                    return config;
                }
            }
        }
        return null;
    }

    /** Drops the double quotes WifiInfo.getSSID() and WifiConfiguration.SSID put around an SSID. */
    public static String unquote(String ssid) {
        // The length check keeps a lone quote character from being cut to an empty string; Home in
        // quotes becomes Home, and an unquoted value is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Sends the event to the host's ReportCallback and, if the AppInfoProvider supplies a Tracker,
     * as an analytics event with key as category and value as action; either may be absent.
     */
    private static void report(String key, String value) {
        if (reporter != null) {
            reporter.onReport(key, value);
        }
        Tracker tracker = appInfo != null ? appInfo.getTracker() : null;
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(key).setAction(value).build());
        }
    }

    private static void onSystemEvent(Intent intent) {
        String action = intent.getAction();
        // Intermediate states such as enabling or disabling are not forwarded; only fully enabled
        // and fully disabled reach listeners.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (NetworkStateListener l : networkListeners) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    l.onWifiEnabled();
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    l.onWifiDisabled();
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (info.isConnected()) {
                    // A new Wi-Fi connection forgets which free access points were shown, so they
                    // can be offered again after a later disconnect.
                    freeApShown.clear();
                }
                for (NetworkStateListener l : networkListeners) {
                    l.onStateChanged(info.getDetailedState());
                    // onStateChanged gets every detailed state; onConnected and onDisconnected get
                    // only those two final states.
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        l.onConnected();
                    } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        l.onDisconnected();
                    }
                }
            }
            // The run re-reads the current connection itself rather than using the broadcast's
            // contents.
            if (connectRun != null) {
                connectRun.check();
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            if (connectRun != null) {
                // An authentication error ends the run with PASSWORD_ERROR at once instead of
                // waiting for the attempt timeout; other supplicant changes only re-check.
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                    connectRun.authenticationFailed();
                } else {
                    connectRun.check();
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // Runs before onScanFinished, so the count and found broadcasts are sent before
            // listeners hear that the scan ended.
            announceFreeAccessPoints();
            for (NetworkStateListener l : networkListeners) {
                l.onScanFinished();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean mobile = isMobileConnected();
            if (mobile != mobileConnected) {
                mobileConnected = mobile;
                for (NetworkStateListener l : networkListeners) {
                    l.onMobileDataChanged(mobile);
                }
            }
            // EXTRA_NO_CONNECTIVITY marks that no network at all is left; only then does
            // onNetworkLost fire.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                for (NetworkStateListener l : networkListeners) {
                    l.onNetworkLost();
                }
            }
        } else if (ACTION_FREE_AP_SHOWN.equals(action) && freeApAnnounced != null) {
            freeApShown.add(freeApAnnounced);
        }
    }

    /**
     * Tells the app how many open access points the last scan found and, while Wi-Fi is not
     * connected, offers the strongest one until the app says it showed it.
     */
    private static void announceFreeAccessPoints() {
        // The first open entry of the access point manager's list is the one offered, while count
        // covers every open entry.
        AccessPointInfo best = null;
        int count = 0;
        for (AccessPointInfo ap : SpeedWiFiAccessPointManager.getInstance().getAccessPoints()) {
            if (ap.getSecurity() == AccessPointInfo.SECURITY_OPEN) {
                count++;
                if (best == null) {
                    best = ap;
                }
            }
        }
        // The count is broadcast after every scan, including a count of 0.
        send(new Intent(ACTION_FREE_AP_COUNT).putExtra(EXTRA_FREE_AP_COUNT, count));
        // No offer while Wi-Fi is connected or for an SSID already acknowledged; freeApAnnounced
        // remembers the offer so a later shown action can acknowledge it.
        if (best != null && !isWifiConnected() && !freeApShown.contains(best.getSsid())) {
            freeApAnnounced = best.getSsid();
            send(new Intent(ACTION_FREE_AP_FOUND).putExtra(EXTRA_ACCESS_POINT, best));
        }
    }

    private static void send(Intent intent) {
        // Limiting the broadcast to the app's own package keeps it from reaching other apps.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private static String encode(String s) {
        try {
            // null is sent as an empty value; Java always supports UTF-8, so the exception is not
            // expected.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's key, channel, device id and, when known, its location, as form fields. */
    private static String appFields() {
        // Without a provider no identifying fields are sent at all.
        if (appInfo == null) {
            return "";
        }
        String fields = "app_key=" + encode(appInfo.getAppKey()) + "&channel=" + encode(appInfo.getChannel())
                + "&device_id=" + encode(appInfo.getDeviceId());
        Location location = appInfo.getLocation();
        // Latitude and longitude are appended as plain decimal numbers, and only when a location
        // is known.
        return location == null ? fields
                : fields + "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
    }

    /**
     * POSTs form (or GETs when form is null) with the app's fields on a background thread; answers
     * on the main thread.
     */
    private static void request(final String path, final String form, final ResultCallback callback) {
        // The server URL and app fields are read on the calling thread; the worker uses only these
        // captured values.
        final String base = System.getProperty(SERVER_PROPERTY);
        final String fields = appFields();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = null;
                boolean success = false;
                // With no server property the request is never made, and the callback gets null
                // and false.
                if (base != null && !base.isEmpty()) {
                    HttpURLConnection conn = null;
                    try {
                        // Trailing slashes of the base are removed before the path is added, so a
                        // base ending in // plus /remarks has exactly one slash before remarks; a
                        // GET puts the app fields after a question mark.
                        conn = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path
                                + (form == null ? "?" + fields : "")).openConnection();
                        conn.setConnectTimeout(SERVER_TIMEOUT_MS);
                        conn.setReadTimeout(SERVER_TIMEOUT_MS);
                        if (form != null) {
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            OutputStream out = conn.getOutputStream();
                            // An empty form posts only the app fields; otherwise the fields follow
                            // the form, joined by &.
                            out.write((form.isEmpty() ? fields : form + "&" + fields).getBytes("UTF-8"));
                            out.close();
                        }
                        // Any status other than 200, including other 2xx codes, counts as failure
                        // with null data.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            data = readAll(conn.getInputStream());
                            success = true;
                        }
                    } catch (IOException e) {
                        // Network errors and timeouts end like a non-200 reply: null data and
                        // false.
                        success = false;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                final String result = data;
                final boolean ok = success;
                // The callback always runs on the main thread, even when no request was made.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, ok);
                    }
                });
            }
        }, "SpeedWiFiServer").start();
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the whole body at once, so a
     * multi-byte UTF-8 character split across chunks is still decoded correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * One connect run. Attempt n enables the network and waits ATTEMPT_TIMEOUT_MS for the system to
     * join it (watched through the Wi-Fi broadcasts and by polling the connection state); then the
     * internet is checked through the joined network.
     */
    private static final class ConnectRun {
        /**
         * Stages only move forward: BUILDING until associated, ASSIGNING_IP until connected,
         * CHECKING while the internet check runs, and DONE once finished or stopped; many guards
         * compare against CHECKING.
         */
        private static final int BUILDING = 0;
        private static final int ASSIGNING_IP = 1;
        private static final int CHECKING = 2;
        private static final int DONE = 3;

        private final String ssid;
        private final String password;
        private final String capabilities;
        private final boolean shareAp;
        /**
         * Timeout and poll run on the main thread, like the receiver and ConnectionWatcher
         * results, so these never overlap.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Id from configure; -1 means configuration failed.
         */
        private int netId = -1;
        /**
         * True only when this run added a new saved network, the only case in which finish removes
         * it again.
         */
        private boolean added;
        private int attempt;
        private int stage = BUILDING;

        /**
         * Fires ATTEMPT_TIMEOUT_MS after each attempt starts unless check reached CHECKING; after
         * attempts 1 and 2 it retries, after attempt 3 it ends the run.
         */
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (attempt < CONNECT_ATTEMPTS) {
                    nextAttempt();
                } else {
                    finish(ConnectErrorType.CONNECT_TIMEOUT);
                }
            }
        };

        /**
         * Re-runs check every POLL_MS while stage is BUILDING or ASSIGNING_IP; it stops reposting
         * itself once CHECKING is reached, and stop removes it.
         */
        private final Runnable poll = new Runnable() {
            @Override
            public void run() {
                check();
                if (stage < CHECKING) {
                    handler.postDelayed(this, POLL_MS);
                }
            }
        };

        ConnectRun(String ssid, String password, String capabilities, boolean shareAp) {
            this.ssid = ssid;
            this.password = password;
            this.capabilities = capabilities;
            this.shareAp = shareAp;
        }

        void start() {
            for (WifiEventListener l : wifiListeners) {
                l.onConnectStarted(ssid, CONNECT_ATTEMPTS);
            }
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            netId = configure();
            // A configure failure ends the run before any attempt, so listeners see
            // onConnectStarted and then onFailure with CONFIG_ERROR.
            if (netId == -1) {
                finish(ConnectErrorType.CONFIG_ERROR);
                return;
            }
            nextAttempt();
            // The first poll runs right away, so a network that is already joined advances without
            // waiting for a broadcast.
            handler.post(poll);
        }

        private int configure() {
            WifiConfiguration existing = findConfiguration(ssid);
            boolean noPassword = password == null || password.isEmpty();
            // A saved network with no password supplied is reused as it is, whatever its security.
            if (existing != null && noPassword) {
                return existing.networkId;
            }
            int security = securityOf(capabilities);
            // EAP networks cannot be set up here, and a secured network needs a password; both
            // give -1, and so CONFIG_ERROR.
            if (security == AccessPointInfo.SECURITY_EAP
                    || (security != AccessPointInfo.SECURITY_OPEN && noPassword)) {
                return -1;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quote(ssid);
            if (security == AccessPointInfo.SECURITY_OPEN) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (security == AccessPointInfo.SECURITY_WEP) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                int n = password.length();
                // A WEP key of 10, 26 or 58 hex digits is used raw; any other key, such as a
                // 5-character one, is quoted as ASCII text.
                config.wepKeys[0] = (n == 10 || n == 26 || n == 58) && password.matches("[0-9A-Fa-f]+")
                        ? password : quote(password);
                config.wepTxKeyIndex = 0;
            } else {
                // capabilities is non-null here because null counts as open; a PSK network gets
                // WPA_PSK, and the SAE-only case gets SAE.
                config.allowedKeyManagement.set(capabilities.contains("PSK")
                        ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.SAE);
                // A 64-digit hex value is a raw key and goes unquoted; anything else is quoted as
                // a passphrase.
                config.preSharedKey = password.length() == 64 && password.matches("[0-9A-Fa-f]+")
                        ? password : quote(password);
            }
            // An existing network is updated in place with its id kept, and added stays false, so
            // a failure never removes it.
            if (existing != null) {
                config.networkId = existing.networkId;
                return wifiManager.updateNetwork(config);
            }
            added = true;
            // addNetwork and updateNetwork return -1 on failure, which start turns into
            // CONFIG_ERROR.
            return wifiManager.addNetwork(config);
        }

        private void nextAttempt() {
            attempt++;
            // Each attempt re-enables the network with the others disabled and re-arms the
            // timeout; attempt counts from 1.
            wifiManager.enableNetwork(netId, true);
            for (WifiEventListener l : wifiListeners) {
                l.onAttemptStarted(ssid, attempt);
            }
            handler.postDelayed(timeout, ATTEMPT_TIMEOUT_MS);
        }

        /** Advances the steps as far as the current connection state allows. */
        void check() {
            if (stage >= CHECKING) {
                return;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            // States of other networks, or of a connection without an SSID yet, are ignored; the
            // run waits for the next poll or broadcast.
            if (info == null || !ssid.equals(unquote(info.getSSID()))) {
                return;
            }
            boolean connected = isWifiConnected();
            // Association counts once the supplicant completes or Wi-Fi already reports connected;
            // when it is connected, both steps happen in this one call.
            if (stage == BUILDING && (connected || info.getSupplicantState() == SupplicantState.COMPLETED)) {
                stage = ASSIGNING_IP;
                for (WifiEventListener l : wifiListeners) {
                    l.onAssigningIp(ssid);
                }
            }
            if (stage == ASSIGNING_IP && connected) {
                // IP assigned; the joined network is the requested one (its SSID matched above).
                stage = CHECKING;
                // Cancelling the timeout and moving to CHECKING also stops the poll; from here
                // only the internet check or a stop ends the run.
                handler.removeCallbacks(timeout);
                for (WifiEventListener l : wifiListeners) {
                    l.onVerifyingIdentity(ssid);
                }
                for (WifiEventListener l : wifiListeners) {
                    l.onCheckingInternet(ssid);
                }
                // The result arrives later on the main thread; if the run was stopped meanwhile,
                // stage is DONE and both branches do nothing.
                new ConnectionWatcher(new ConnectionListener() {
                    @Override
                    public void onResult(boolean online, int type) {
                        if (!online) {
                            // No internet ends the run with NET_WORK_ERROR, which keeps the saved
                            // network.
                            finish(ConnectErrorType.NET_WORK_ERROR);
                        } else if (stage == CHECKING) {
                            stage = DONE;
                            if (shareAp) {
                                SpeedWiFiAccessPointManager.getInstance().recordShared(ssid);
                            }
                            report("wifi_connect", "success");
                            for (WifiEventListener l : wifiListeners) {
                                l.onSuccess(ssid, true);
                            }
                        }
                    }
                }, context).start();
            }
        }

        void authenticationFailed() {
            // After CHECKING the error is ignored, and the internet check decides the outcome.
            if (stage < CHECKING) {
                finish(ConnectErrorType.PASSWORD_ERROR);
            }
        }

        void finish(ConnectErrorType error) {
            // The DONE guard turns finish into a no-op for a run that already ended or was
            // stopped, so listeners hear at most one outcome.
            if (stage == DONE) {
                return;
            }
            stop();
            // NET_WORK_ERROR means the network was joined, so it is kept and no failure is
            // recorded against the SSID.
            if (error != ConnectErrorType.NET_WORK_ERROR) {
                // A network this run added is dropped again, so a wrong password is not kept.
                if (added) {
                    wifiManager.removeNetwork(netId);
                }
                SpeedWiFiAccessPointManager.getInstance().recordFailure(ssid);
            }
            report("wifi_connect", error.name());
            for (WifiEventListener l : wifiListeners) {
                l.onFailure(ssid, error);
            }
        }

        void stop() {
            // Setting DONE first turns any later broadcast, poll or check result into a no-op;
            // stop on its own tells listeners nothing.
            stage = DONE;
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(poll);
        }
    }
}
