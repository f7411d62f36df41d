/*
 * Runs one reachability check per start call. The active-network test happens on the caller's
 * thread and the HTTP probe on a new worker thread. The verdict always comes back through a post
 * to the main looper. A watcher keeps no state beyond its listener and application context, so
 * starting it again makes a fresh check.
 */
package com.melnovio.speedwifilibrary.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks once whether the internet is reachable: without an active network the answer is
 * "no network" (2); otherwise a request to the check URL, which answers 204, tells "online" (1)
 * from a network that does not reach the internet or redirects to a login portal (3). Without a
 * check URL set, Android's own connectivity check address is requested.
 * The result reaches the listener on the main thread.
 */
public class ConnectionWatcher {
    /** System property: the check URL (it must answer HTTP 204 when the internet is reachable). */
    public static final String CHECK_URL_PROPERTY = "speedwifi.check_url";
    private static final String DEFAULT_CHECK_URL = "http://connectivitycheck.gstatic.com/generate_204";

    private static final int TYPE_ONLINE = 1;
    private static final int TYPE_NO_NETWORK = 2;
    private static final int TYPE_INVALID = 3;

    /**
     * Applies to connect and to read separately, so a probe gives up within about 10 s.
     */
    private static final int TIMEOUT_MS = 5000;

    private final ConnectionListener listener;
    private final Context context;

    public ConnectionWatcher(ConnectionListener listener, Context context) {
        this.listener = listener;
        // Keeps the application context so that a watcher created from an activity does not hold
        // on to that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network, or one not yet connected, the answer comes at once without a
        // worker thread, though it is still posted to the main thread.
        if (active == null || !active.isConnected()) {
            deliver(TYPE_NO_NETWORK);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(probe());
            }
        }, "ConnectionWatcher").start();
    }

    private static int probe() {
        // Read on every probe, so a changed property takes effect on the next check.
        String url = System.getProperty(CHECK_URL_PROPERTY, DEFAULT_CHECK_URL);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a login portal's 3xx reply is seen as a non-204 code
            // and gives 3.
            conn.setInstanceFollowRedirects(false);
            // Caching is off so that a stored 204 cannot stand in for a live answer.
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            return conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT ? TYPE_ONLINE : TYPE_INVALID;
        } catch (IOException e) {
            return TYPE_INVALID;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void deliver(final int type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // connected is true only for type 1.
                listener.onResult(type == TYPE_ONLINE, type);
            }
        });
    }
}
