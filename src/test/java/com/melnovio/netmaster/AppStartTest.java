/*
 * Robolectric test of app start. The Application's onCreate has already run when the test begins,
 * so the test reads its effects: analytics hits in order, stat events, launcher shortcut
 * broadcasts and started services. It then follows the manifest launcher to the main activity and
 * checks the pager. Order matters: shortcuts are counted before onCreate runs a second time, and
 * started services are cleared before StartUpService is built, so each queue holds only what the
 * next step produced.
 */
package com.melnovio.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;

import com.baidu.mobstat.StatService;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.fragments.ToolFragment;
import com.melnovio.netmaster.app.service.DataReportNotificationService;
import com.melnovio.netmaster.app.service.WifiFreeAPNotificationService;
import com.melnovio.netmaster.app.service.WifiNotificationService;
import com.melnovio.netmaster.app.widget.tabview.CustomViewPager;
import com.melnovio.netmaster.startUp.StartUpActivity;
import com.melnovio.netmaster.startUp.StartUpService;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Keeps INSTALL_SHORTCUT broadcasts in the order they were sent; the shadow keeps every
     * broadcast, so the count adds up across onCreate calls.
     */
    private static List<Intent> shortcuts(ShadowApplication app) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : app.getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void applicationRunsItsInitsAndTheLauncherReachesTheMainScreen() throws Exception {
        // This is the application Robolectric created, and its onCreate has already run.
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        // Analytics first, with the channel and version; the ad SDK's start is reported after it.
        List<Map<String, String>> hits = AnalyticsManager.getInstance().getTracker().getHits();
        assertEquals("run", hits.get(0).get("action"));
        assertEquals("11017_6001_001", hits.get(0).get("dimension1"));
        assertEquals("1.5.4", hits.get(0).get("screen"));
        // The Wi-Fi library reported its start to the app's tracker and through the app's callback, then
        // the country went out.
        assertEquals("init ready", hits.get(1).get("category") + " " + hits.get(1).get("action"));
        assertEquals("initializeSdk", hits.get(2).get("action"));
        // Both events must exist, and the last "ready" event must come before the last country
        // code event.
        int ready = StatService.events.lastIndexOf("init|ready|1");
        assertTrue(ready >= 0 && ready < StatService.events.lastIndexOf("cc_" + CommonUtils.getCountryCode(app) + "|country_code|1"));

        // Both shortcuts, each once: a second start finds the flags and sends none.
        List<Intent> made = shortcuts(shadowApp);
        assertEquals(2, made.size());
        assertEquals(app.getString(R.string.app_name), made.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(StartUpActivity.class.getName(),
                ((Intent) made.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertEquals(app.getString(R.string.shortcut_boost), made.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Calling onCreate directly runs the init again on the same instance.
        app.onCreate();
        assertEquals(2, shortcuts(shadowApp).size());

        // StartUpService was started, and it starts the notification services.
        Intent startUp = shadowApp.getNextStartedService();
        assertEquals(StartUpService.class.getName(), startUp.getComponent().getClassName());
        // Cleared so that the pops below see only services that StartUpService itself starts.
        shadowApp.clearStartedServices();
        // create() runs only the service's onCreate, so the three services are started from there,
        // in the order asserted below.
        Robolectric.buildService(StartUpService.class, startUp).create();
        assertEquals(WifiNotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(WifiFreeAPNotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(DataReportNotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // The launcher from the manifest leads to the main screen: Wi-Fi list page and tool page.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One scan result, so the list page later shows exactly one entry.
        shadowOf(wifi).setScanResults(Arrays.asList(SpeedWiFiManagerTest.scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -60)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartUpActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the launcher through create, start and resume; it must start WFActivity and
        // finish itself.
        Activity launcher = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WFActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class, next).setup();
        // Runs work posted to the main looper, such as filling the pager, before the pages are
        // inspected.
        ShadowLooper.idleMainLooper();
        CustomViewPager pager = (CustomViewPager) main.get().findViewById(R.id.info_flow_pager);
        PagerAdapter pages = pager.getAdapter();
        assertEquals(2, pages.getCount());
        // instantiateItem returns the fragment shown at that position: 0 is the list, 1 is the
        // tools.
        ListFragment list = (ListFragment) pages.instantiateItem(pager, 0);
        assertEquals(1, list.getListAdapter().getCount());
        assertTrue(pages.instantiateItem(pager, 1) instanceof ToolFragment);
        // "CONNECT" (from the network check) brings the Wi-Fi list back.
        pager.setCurrentItem(1, false);
        main.newIntent(new Intent(app, WFActivity.class).setAction("CONNECT"));
        assertEquals(0, pager.getCurrentItem());
        main.pause().stop().destroy();
    }
}
