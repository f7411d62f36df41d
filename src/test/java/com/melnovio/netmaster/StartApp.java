/*
 * Runs as a JUnit test but only prints and writes files, asserting nothing, so it fails only if
 * something throws. The @BeforeClass method sets system properties before Robolectric creates the
 * application. start() then sets the Wi-Fi state, loads the launcher and main activities by class
 * name through reflection, and screenshots both pager pages. It also polls for the ad switch cache
 * file and prints the texts of any dialog still showing.
 */
package com.melnovio.netmaster;

import static com.melnovio.speedwifilibrary.api.SpeedWiFiManagerTest.scan;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.netmaster.app.widget.tabview.CustomViewPager;
import com.melnovio.speedwifilibrary.server.SpeedWiFiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import server.AdSwitchConfigServer;

/**
 * The start command (mvn -q test -Dtest=StartApp): the app as Android starts it, in Robolectric.
 * Starts the stand-in servers on 127.0.0.1, gives the device a Wi-Fi with a few networks, resolves
 * the launcher from the manifest, follows it to the main screen, prints the texts on screen and
 * writes target/screens/wf_list.png and wf_tool.png (dialogs over it are printed, not drawn).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Runs before the application for start() is created, so its onCreate already sees both
     * properties.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        // Before the application is created: the Wi-Fi library and the ad SDK read these in onCreate.
        SpeedWiFiServer wifiServer = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty("speedwifi.server", "http://127.0.0.1:" + wifiServer.getPort());
        // The config file's text, read as UTF-8, is what this server serves.
        AdSwitchConfigServer adServer = new AdSwitchConfigServer(0, new String(
                Files.readAllBytes(Paths.get(AdSwitchConfigServer.DEFAULT_CONFIG)), StandardCharsets.UTF_8));
        System.setProperty("ralredex.ad_hosts", "http://127.0.0.1:" + adServer.getPort());
        System.out.println("servers: speedwifi.server=" + System.getProperty("speedwifi.server")
                + " ralredex.ad_hosts=" + System.getProperty("ralredex.ad_hosts"));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Wi-Fi is set up before any activity exists, so the first screen already sees the
        // networks and the connection.
        connectToWifi(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The class comes from the manifest's launcher intent, so this follows whatever activity
        // is declared there; asSubclass throws if it is not an Activity.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Null if the launcher started nothing, and then the next line throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started: " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();

        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.info_flow_pager);
        System.out.println("--- page 0 (Wi-Fi list) ---");
        screenshot(main, "wf_list");
        // false switches pages without scrolling; the idle lets the tool page lay out before the
        // screenshot.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        System.out.println("--- page 1 (tools) ---");
        screenshot(main, "wf_tool");
        File adCache = new File(app.getCacheDir(), "ralredex/switch");
        // The cache file is written off the test thread, so this polls at most 100 times 50 ms,
        // about five seconds, and stops as soon as the file exists.
        for (int i = 0; i < 100 && !adCache.exists(); i++) {
            Thread.sleep(50);
        }
        System.out.println("ad switch config fetched and cached: " + adCache.exists());
        // The shadow lists every dialog ever shown, so isShowing skips the ones already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog over the main screen ---");
                // A fresh two-element buffer for window locations.
                printTexts(dialog.getWindow().getDecorView(), new int[2]);
            }
        }
    }

    /** Wi-Fi on, four networks in range, connected to "Home". */
    private static void connectToWifi(Application app) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Home is also the network connected below, with the same BSSID and an RSSI of -55.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -55),
                scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -62),
                scan("Library", "cc:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -75),
                scan("Neighbour", "dd:00:00:00:00:01", "[WEP]", -88)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:00:00:00:00:01");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, so connectivity checks report Wi-Fi as up.
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, up);
        shadowOf(cm).setActiveNetworkInfo(up);
        // Tells receivers the scan results are ready, and the idle delivers the broadcast on the
        // main looper.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A fixed 720x1280 screen. Measure and layout run twice with an idle in between, so work
        // posted by the first pass is visible in the second.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        printTexts(decor, new int[2]);
        // Drawing into a real bitmap relies on the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, and mkdirs creates target/screens if it
        // is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    /** The texts a person sees: shown, on screen, not transparent. */
    private static void printTexts(View view, int[] at) {
        // An invisible, gone or fully transparent view hides its whole subtree, so no child is
        // visited.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        view.getLocationInWindow(at);
        // Skips views wholly outside 720x1280, along with their children: one at x 720 is off the
        // right edge, and one at x -100 with width 100 ends at 0.
        if (at[0] >= 720 || at[1] >= 1280 || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), at);
            }
        }
    }
}
