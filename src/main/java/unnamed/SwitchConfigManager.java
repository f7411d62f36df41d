/*
 * Keeps an ad SDK's per-source and per-feature switches in memory and refreshes them from a remote
 * JSON config. init first restores state from an encoded cache file or from built-in defaults,
 * then calls loadConfig. A successful response is parsed into the shared maps and the four small
 * holder objects, then written back to the cache. Each map and holder is guarded by synchronizing
 * on itself, so isAdSourceEnabled, isSwitchEnabled and isHutTimeReached never read a half-applied
 * section. A failed parse or save zeroes the stored last-modified time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralredex.ads.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchConfigManager extends BaseRemoteConfig {

    private static final String TAG = "SwitchConfigManager";

    private static SwitchConfigManager instance;

    /**
     * Maps a source name to its on/off flag, filled from the "ass" array or from DefaultFlags. A
     * name with no entry reads as disabled.
     */
    private HashMap<String, Boolean> adSourceEnabled = new HashMap<String, Boolean>();
    /**
     * Maps a source name to package names. A source listed here is usable only if at least one of
     * its packages is installed. After a parse or default load the map always holds at least the
     * default entry.
     */
    private HashMap<String, List<String>> adSourceNeededApps = new HashMap<String, List<String>>();
    /**
     * Feature switches from the "aus" array. A key with no entry reads as off.
     */
    private HashMap<String, Boolean> switchEnabled = new HashMap<String, Boolean>();
    private OoaConfig ooaConfig = new OoaConfig();
    private ClsConfig clsConfig = new ClsConfig();
    private MvClsConfig mvClsConfig = new MvClsConfig();
    private HutConfig hutConfig = new HutConfig();

    /**
     * Package list for the single default entry in adSourceNeededApps. That entry holds this same
     * list object, not a copy.
     */
    private static final List<String> defaultAdSourceApps = new ArrayList<String>() {{
        add("com.facebook.katana");
        add("com.facebook.orca");
    }};

    /**
     * Lazily creates the one instance. It has no context until init runs, so isAppInstalled and
     * isHutTimeReached return false before then.
     */
    public static SwitchConfigManager getInstance() {
        if (instance == null) {
            instance = new SwitchConfigManager();
        }
        return instance;
    }

    private SwitchConfigManager() {
    }

    /**
     * Returns true when the source has no entry, because nothing is required. Otherwise it returns
     * true on the first installed package, and an empty list yields false. For example, with only
     * the default entry, a source named "Facebook" passes only if one of the two default packages
     * is installed.
     */
    private boolean areNeededAppsInstalled(AdSource adSource) {
        synchronized (adSourceNeededApps) {
            String source = adSource.name;
            if (adSourceNeededApps.containsKey(source)) {
                List<String> apps = adSourceNeededApps.get(source);
                for (String app : apps) {
                    if (isAppInstalled(app)) {
                        return true;
                    }
                }
                Logger.info(TAG, "App needed by " + source + " is not installed. Disable this source.");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * getPackageInfo throws for a package that is not present; the exception leaves packageInfo
     * null. An app whose enabled setting equals COMPONENT_ENABLED_STATE_DISABLED also counts as
     * not installed, while every other state counts as installed.
     */
    private boolean isAppInstalled(String packageName) {
        boolean installed = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (Exception e) {
            }
            installed = packageInfo != null && pm.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        return installed;
    }

    private boolean saveToCache(String content) {
        Logger.info(TAG, "saveToCache: content:" + content);
        // loadFromCache applies StringCodec.decode to the same path, so the codec pair and the
        // path string must stay in step between the two methods.
        content = StringCodec.encode(content);
        String path = context.getCacheDir().getPath() + File.separator + "ralredex" + File.separator + "switch";
        File file = new File(path);
        // Only the parent directories are created, and the mkdirs result is not checked. A failure
        // there surfaces as an IOException from FileOutputStream and a false return.
        if (!file.exists()) {
            File parent = file.getParentFile();
            parent.mkdirs();
        }
        boolean ret = false;
        try {
            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(file));
            try {
                osw.write(content);
            } finally {
                osw.close();
            }
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        loadLocalConfig();
        loadConfig();
    }

    /**
     * Returns false when "ass" or "aus" is missing or malformed, but the other sections are still
     * applied, so a partly updated config can be live even on false. Each object in those two
     * arrays contributes only its first key, and optBoolean yields false for values it cannot read
     * as a boolean. For example, [{"x":true},{"y":"no"}] gives x=true and y=false.
     */
    private boolean parseConfig(JSONObject jsonObject) {
        boolean ret = true;
        try {
            JSONArray ass = jsonObject.getJSONArray("ass");
            synchronized (adSourceEnabled) {
                // getJSONArray throws before this clear, so a missing "ass" keeps the old flags. A
                // bad element midway leaves the map only partly refilled.
                adSourceEnabled.clear();
                for (int i = 0, l = ass.length(); i < l; ++i) {
                    JSONObject jo = ass.getJSONObject(i);
                    java.util.Iterator<String> it = jo.keys();
                    if (it != null && it.hasNext()) {
                        String key = it.next();
                        boolean enable = jo.optBoolean(key);
                        Logger.info(TAG, key + ":" + enable);
                        adSourceEnabled.put(key, enable);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }
        try {
            JSONArray aus = jsonObject.getJSONArray("aus");
            // Same rule as for "ass": the old switches survive a missing "aus", and a bad element
            // leaves a partial map.
            synchronized (switchEnabled) {
                switchEnabled.clear();
                for (int i = 0, l = aus.length(); i < l; ++i) {
                    JSONObject jo = aus.getJSONObject(i);
                    java.util.Iterator<String> it = jo.keys();
                    if (it != null && it.hasNext()) {
                        String key = it.next();
                        boolean enable = jo.optBoolean(key);
                        Logger.info(TAG, key + ":" + enable);
                        switchEnabled.put(key, enable);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }

        // The ooa, cls, mvcls and hut sections are optional. When one is absent, its holder keeps
        // its previous values instead of being reset.
        JSONObject ooaJson = jsonObject.optJSONObject("ooa");
        if (ooaJson != null) {
            synchronized (ooaConfig) {
                ooaConfig.reset();
                // Only the text "true" enables. optString turns a JSON boolean true into "true",
                // so both the boolean and the string form work.
                String eStr = ooaJson.optString("enable", "false");
                if (eStr.equals("true")) {
                    ooaConfig.enabled = true;
                } else {
                    ooaConfig.enabled = false;
                }
                ooaConfig.start = ooaJson.optInt("start", 0);
                // "pui" is a count of hours. A value of zero, a negative value or a missing key
                // falls back to 24 hours. For example, pui 6 gives 6 × 3,600,000 = 21,600,000 ms.
                long hours = ooaJson.optLong("pui", 0);
                long millis = 60L * 60L * 1000L * hours;
                if (millis > 0) {
                    ooaConfig.intervalMillis = millis;
                } else {
                    ooaConfig.intervalMillis = 24L * 60L * 60L * 1000L;
                }
            }
        }
        JSONObject clsJson = jsonObject.optJSONObject("cls");
        if (clsJson != null) {
            synchronized (clsConfig) {
                clsConfig.reset();
                String eStr = clsJson.optString("enable", "false");
                if (eStr.equals("true")) {
                    clsConfig.enabled = true;
                } else {
                    clsConfig.enabled = false;
                }
                clsConfig.start = clsJson.optInt("start", 0);
            }
        }
        JSONObject mvClsJson = jsonObject.optJSONObject("mvcls");
        if (mvClsJson != null) {
            synchronized (mvClsConfig) {
                mvClsConfig.reset();
                String eStr = mvClsJson.optString("enable", "false");
                if (eStr.equals("true")) {
                    mvClsConfig.enabled = true;
                } else {
                    mvClsConfig.enabled = false;
                }
                mvClsConfig.start = mvClsJson.optInt("start", 0);
            }
        }

        JSONObject hutJson = jsonObject.optJSONObject("hut");
        if (hutJson != null) {
            synchronized (hutConfig) {
                hutConfig.reset();
                String eStr = hutJson.optString("enable", "false");
                if (eStr.equals("true")) {
                    hutConfig.enabled = true;
                } else {
                    hutConfig.enabled = false;
                }
                hutConfig.start = hutJson.optInt("start", 0);
            }
        }
        // Unlike the holders, this map is always cleared, even when "asnp" is absent, and is then
        // refilled.
        JSONArray asnp = jsonObject.optJSONArray("asnp");
        synchronized (adSourceNeededApps) {
            adSourceNeededApps.clear();
            if (asnp != null) {
                for (int i = 0, l = asnp.length(); i < l; ++i) {
                    JSONObject jo = asnp.optJSONObject(i);
                    if (jo != null) {
                        java.util.Iterator<String> it = jo.keys();
                        if (it != null && it.hasNext()) {
                            String source = it.next();
                            JSONArray appsArr = jo.optJSONArray(source);
                            List<String> apps = new ArrayList<String>();
                            // Entries that getString cannot return are logged and skipped, so the
                            // list may come out shorter than the array.
                            for (int j = 0; j < appsArr.length(); ++j) {
                                try {
                                    apps.add(appsArr.getString(j));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            adSourceNeededApps.put(source, apps);
                        }
                    }
                }
            }
            // This also covers an absent "asnp" or one with no usable objects, so a source with no
            // remote rule still falls back to the default requirement.
            if (adSourceNeededApps.isEmpty()) {
                loadDefaultNeededApps();
            }
            Logger.info(TAG, "AdSource needed apps: " + adSourceNeededApps.toString());
        }
        // Marks the stored config as non-default, so the next loadLocalConfig reads the cache.
        // This is set even when ret is false.
        new ConfigTimestampStore(context).setDefault(false);
        return ret;
    }

    /**
     * The request time stored here is the reference point for isHutTimeReached. With the default
     * flag set, defaults are used; otherwise the cache is tried. If the cache fails, defaults are
     * used and the last-modified value is cleared. The broadcast goes out on every path.
     */
    private void loadLocalConfig() {
        ConfigTimestampStore store = new ConfigTimestampStore(context);
        if (store.shouldUpdateRequestTime()) {
            store.setRequestTime(System.currentTimeMillis());
        }
        if (store.isDefaultConfig()) {
            Logger.info(TAG, "loadConfig() load default!");
            loadDefault();
        } else if (!loadFromCache()) {
            Logger.info(TAG, "load cache failed.");
            loadDefault();
            // Clears the stored last-modified value, the same step onRequestSucceed takes when a
            // response cannot be parsed or saved.
            resetLastModifyTime();
        }
        if (context != null) {
            context.sendBroadcast(new Intent("com.ralredex.ads.switchConfigLoaded"));
        }
    }

    /**
     * Uses DefaultFlags for the two maps, resets every holder and restores the default needed-app
     * entry.
     */
    private void loadDefault() {
        Logger.info(TAG, "loadDefault()");
        DefaultFlags flags = new DefaultFlags();
        synchronized (adSourceEnabled) {
            flags.fillNetworkFlags(adSourceEnabled);
        }

        synchronized (switchEnabled) {
            flags.fillNativeFlags(switchEnabled);
        }
        synchronized (ooaConfig) {
            ooaConfig.reset();
        }
        synchronized (clsConfig) {
            clsConfig.reset();
        }
        synchronized (mvClsConfig) {
            mvClsConfig.reset();
        }
        synchronized (hutConfig) {
            hutConfig.reset();
        }
        loadDefaultNeededApps();
    }

    /**
     * readLine drops line separators, so the decoded text must not depend on them. Any exception,
     * such as a missing file, a decode error or bad JSON, yields false. A parse that returns false
     * also yields false even though parts may have been applied.
     */
    private boolean loadFromCache() {
        Logger.info(TAG, "loadFromCache()");
        boolean ret = false;
        try {
            String path = context.getCacheDir().getPath() + File.separator + "ralredex" + File.separator + "switch";
            File file = new File(path);
            InputStreamReader isr = new InputStreamReader(
                    new FileInputStream(file));
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String read;
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            br.close();
            String content = sb.toString();
            content = StringCodec.decode(content);
            Logger.info(TAG, "loadFromCache() content:" + content);
            JSONObject jsonObject = new JSONObject(content);
            if (parseConfig(jsonObject)) {
                ret = true;
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    private void loadDefaultNeededApps() {
        synchronized (adSourceNeededApps) {
            adSourceNeededApps.put("Facebook", defaultAdSourceApps);
            Logger.info(TAG, "load default adsource needed apps: " + adSourceNeededApps);
        }
    }

    /**
     * Both conditions must hold: the needed apps are present and the flag is true. An unknown
     * source gives false.
     */
    public boolean isAdSourceEnabled(AdSource adSource) {
        boolean enabled = false;
        String adSourceName = adSource.name;
        Logger.info(TAG, "isAdSourceEnabled() adSourceName:" + adSourceName);
        if (areNeededAppsInstalled(adSource)) {
            synchronized (adSourceEnabled) {
                if (adSourceEnabled.containsKey(adSourceName)) {
                    enabled = adSourceEnabled.get(adSourceName);
                }
            }
        }

        return enabled;
    }

    /**
     * Calls loadConfig on every query before reading. An unknown key gives false.
     */
    public boolean isSwitchEnabled(String key) {
        loadConfig();
        synchronized (switchEnabled) {
            if (switchEnabled.containsKey(key)) {
                return switchEnabled.get(key);
            }
        }
        return false;
    }

    @Override
    protected void onRequestSucceed(JSONObject jsonObject) {
        Logger.info(TAG, "response:" + jsonObject + ", Thread:" + Thread.currentThread().getName());
        boolean succeed = false;
        try {
            // The && short-circuits, so the cache is written only after a successful parse. Parsed
            // values stay in memory even if the save then fails.
            if (parseConfig(jsonObject) && saveToCache(jsonObject.toString())) {
                succeed = true;
                Logger.info(TAG, "onRequestSucceed. parse and save switch config succeed.");
            }
        } catch (Exception e) {
            Logger.error(TAG, "onRequestSucceed" + e.toString());
            e.printStackTrace();
        }
        if (!succeed) {
            Logger.info(TAG, "onRequestSucceed. parse and save switch config failed.");
            resetLastModifyTime();
        }
    }

    @Override
    protected String getRequestUrl() {
        // Network types 1 and 3 use a randomly chosen backup host; every other type uses the
        // primary URL.
        if (getNetworkType() != 1 && getNetworkType() != 3) {
            return "https://config.example:443/V1/fetchconfig/?api_key=YOUR_API_KEY";
        } else {
            // pick one of the backup hosts at random
            Random random = new Random();
            // AD_HOST_BAK must hold at least one entry, since nextInt(0) throws
            // IllegalArgumentException.
            int position = random.nextInt(BuildConfig.AD_HOST_BAK.length);
            return BuildConfig.AD_HOST_BAK[position] + "/V1/fetchconfig/?api_key=YOUR_API_KEY";
        }
    }

    @Override
    protected String getLastModifiedKey() {
        return "AD_SWITCH_LM";
    }

    @Override
    protected String getBackupKey() {
        return null;
    }

    @Override
    protected String getLastRequestKey() {
        return "AD_SWITCH_LR";
    }

    @Override
    protected String getUpdateIntervalKey() {
        return "AD_SWITCH_UI";
    }

    /**
     * Clears both the in-memory field and the persisted value under getLastModifiedKey. Persisting
     * is skipped while context is null.
     */
    private void resetLastModifyTime() {
        Logger.info(TAG, "reset last modify time");
        lastModifyTime = 0;
        if (context != null) {
            ConfigTimestampStore store = new ConfigTimestampStore(context);
            store.saveLong(getLastModifiedKey(), 0L);
        }
    }

    /**
     * Holds the "ooa" section. reset restores the same defaults the field initializers give,
     * including the 24-hour interval.
     */
    class OoaConfig {
        boolean enabled = false;
        int start = 0;
        long intervalMillis = 24L * 60L * 60L * 1000L;

        private OoaConfig() {
        }

        void reset() {
            enabled = false;
            start = 0;
            intervalMillis = 24L * 60L * 60L * 1000L;
        }
    }

    /**
     * Holds the "cls" section. reset returns it to disabled with start 0.
     */
    class ClsConfig {
        boolean enabled = false;
        int start = 0;

        private ClsConfig() {
        }

        void reset() {
            enabled = false;
            start = 0;
        }
    }

    /**
     * Holds the "mvcls" section. reset returns it to disabled with start 0.
     */
    class MvClsConfig {
        boolean enabled = false;
        int start = 0;

        private MvClsConfig() {
        }

        void reset() {
            enabled = false;
            start = 0;
        }
    }

    /**
     * Holds the "hut" section. start is a count of days, read by isHutTimeReached.
     */
    class HutConfig {
        boolean enabled = false;
        int start = 0;

        private HutConfig() {
        }

        void reset() {
            enabled = false;
            start = 0;
        }
    }

    /**
     * True only when hut is enabled and strictly more than start days have passed since the stored
     * request time. For example, start 3 gives 3 × 86,400,000 = 259,200,000 ms, so a request time
     * four days ago returns true. With start 0, any elapsed time above zero returns true.
     */
    public boolean isHutTimeReached() {
        if (context == null) return false;

        synchronized (hutConfig) {
            ConfigTimestampStore store = new ConfigTimestampStore(context);
            Logger.info(TAG, "hut remote enabled: " + hutConfig.enabled);
            if (hutConfig.enabled) {
                long requestTime = store.getRequestTime();
                long startDelayMillis = (long) hutConfig.start * 24 * 1000 * 3600;
                long curr = System.currentTimeMillis();
                if (curr - requestTime > startDelayMillis) {
                    return true;
                } else {
                    Logger.info(TAG, "Time is not reached, disable hut.");
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    protected void onConfigUpdated() {
        super.onConfigUpdated();
        if (context != null) {
            context.sendBroadcast(new Intent("com.ralredex.ads.switchConfigLoaded"));
        }
    }
}
