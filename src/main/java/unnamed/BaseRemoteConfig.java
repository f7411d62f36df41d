/*
 * A template for a config fetched over HTTP: subclasses supply the URL, the preference keys and
 * the parser. init must run first; until then context is null and loadConfig does nothing.
 * loadConfig compares the stored request time with the interval, records the new time and starts a
 * daemon thread that runs request. All keys live in the same preferences file as
 * ConfigTimestampStore's own flags, so a subclass key must not reuse those names.
 */
package unnamed;

import android.content.Context;

import com.ralredex.ads.BuildConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A remote JSON config fetched by HTTP GET of getRequestUrl(): at most once per update interval,
 * on a worker thread, and conditional on the Last-Modified time of the previous answer. A 200
 * answer goes to onRequestSucceed and then onConfigUpdated; a 304 or a failure changes nothing.
 */
public abstract class BaseRemoteConfig {

    private static final String TAG = "BaseRemoteConfig";

    /** Used while the store holds no interval under getUpdateIntervalKey(). */
    private static final long DEFAULT_UPDATE_INTERVAL = 60L * 60L * 1000L;

    private static final int TIMEOUT_MILLIS = 15 * 1000;

    protected Context context;

    /**
     * The millisecond time from the last 200 answer's Last-Modified header. 0 means none, and then
     * no If-Modified-Since header is sent.
     */
    protected long lastModifyTime;

    public void init(Context context) {
        // The application context is kept, so this long-lived object does not hold an activity's
        // context.
        this.context = context.getApplicationContext();
        lastModifyTime = new ConfigTimestampStore(this.context).getLong(getLastModifiedKey(), 0L);
    }

    /**
     * Returns at once; starts a fetch only when the update interval has passed since the last
     * request.
     */
    public void loadConfig() {
        if (context == null) {
            return;
        }
        ConfigTimestampStore store = new ConfigTimestampStore(context);
        long now = System.currentTimeMillis();
        long interval = store.getLong(getUpdateIntervalKey(), DEFAULT_UPDATE_INTERVAL);
        // Example: with the default interval of 3600000 ms and a last request at 1000000, any call
        // before 4600000 returns at once. A missing time reads as 0 and lets the first call
        // through.
        if (now - store.getLong(getLastRequestKey(), 0L) < interval) {
            return;
        }
        // Saved before the fetch runs, so a failed or slow fetch still counts, and the next
        // attempt waits a full interval.
        store.saveLong(getLastRequestKey(), now);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                request();
            }
        }, TAG);
        // Daemon, so a pending fetch does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void request() {
        HttpURLConnection connection = null;
        try {
            String url = getRequestUrl();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            if (lastModifyTime > 0) {
                connection.setIfModifiedSince(lastModifyTime);
            }
            // getResponseCode sends the request. A 304 or any other non-200 code skips the branch
            // and leaves the config and the stored times alone.
            int code = connection.getResponseCode();
            Logger.debug(TAG, "request() url:" + url + ", code:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                String body = readAll(connection.getInputStream());
                JSONObject jsonObject = new JSONObject(body);
                // Reached only after the body parsed as JSON, so a malformed body keeps the old
                // time. An answer without Last-Modified yields 0, which makes the next request
                // unconditional.
                lastModifyTime = connection.getLastModified();
                new ConfigTimestampStore(context).saveLong(getLastModifiedKey(), lastModifyTime);
                onRequestSucceed(jsonObject);
                onConfigUpdated();
            }
        } catch (Exception e) {
            Logger.error(TAG, "request() failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes the bytes as UTF-8 whatever charset the answer declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * 1 selects the backup hosts (BuildConfig.AD_HOST_BAK) when any are set, otherwise 0 keeps the
     * primary URL.
     */
    protected int getNetworkType() {
        // Decided only by whether ralredex.ad_hosts was set when BuildConfig was initialized.
        return BuildConfig.AD_HOST_BAK.length > 0 ? 1 : 0;
    }

    protected void onConfigUpdated() {
        Logger.debug(TAG, "onConfigUpdated()");
    }

    protected abstract String getRequestUrl();

    protected abstract String getLastModifiedKey();

    /** The preference key of a backup copy of the answer; the switch config keeps none (null). */
    protected abstract String getBackupKey();

    protected abstract String getLastRequestKey();

    protected abstract String getUpdateIntervalKey();

    protected abstract void onRequestSucceed(JSONObject jsonObject);
}
