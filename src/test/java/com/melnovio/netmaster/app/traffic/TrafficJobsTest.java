/*
 * End-to-end tests of the traffic features, using the stats shadows and helpers of
 * TrafficManagerTest: the main screen's tool page, the daily traffic screen, the alarm-driven
 * snapshots and day-end report, and the usage window shown on unlock. setUp resets the
 * TrafficManager and TrafficUsageWindow singletons and clears the fake per-uid usage. It also
 * installs four apps with uids 10001 to 10004 and denies usage access by default, so each test
 * grants what it needs. TrafficManager works on its own worker thread and posts results back to
 * the main thread. settle() therefore alternates between waiting for the worker's queue and idling
 * the main looper, and assertions come after it.
 */
package com.melnovio.netmaster.app.traffic;

import static com.melnovio.netmaster.app.traffic.TrafficManagerTest.install;
import static com.melnovio.netmaster.app.traffic.TrafficManagerTest.setUsageAccess;
import static com.melnovio.netmaster.app.traffic.TrafficManagerTest.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.BoostActivity;
import com.melnovio.netmaster.app.activities.DailyTrafficActivity;
import com.melnovio.netmaster.app.activities.DeviceListActivity;
import com.melnovio.netmaster.app.activities.NetWorkCheckActivity;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.fragments.ToolFragment;
import com.melnovio.netmaster.app.service.DataReportNotificationService;
import com.melnovio.netmaster.app.widget.tabview.CustomViewPager;
import com.melnovio.netmaster.app.window.TrafficUsageWindow;
import com.melnovio.netmaster.startUp.StartUpService;
import com.melnovio.netmaster.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The traffic jobs run from their starts: tool page, daily traffic, recording and the usage window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrafficManagerTest.ShadowStatsManager.class, TrafficManagerTest.ShadowStats.class})
public class TrafficJobsTest {
    // Actions of the two daily alarm intents; alarm() finds a scheduled alarm by matching its
    // wrapped intent's action to one of these.
    private static final String COUNT = "network.master.booster.vpn.share.wifi.key.end_day_count";
    private static final String NOTIFY = "network.master.booster.vpn.share.wifi.key.end_day_notify";
    // 1,048,576 bytes; the sizes below are multiples of it.
    private static final int MB = 1024 * 1024;

    private Application context;
    // A distinct drawable instance, so the usage window can be checked to show exactly Maps' icon
    // by identity.
    private final Drawable mapsIcon = new ColorDrawable(0xff00ff00);
    // Running total of Maps' mobile bytes. use() is given the cumulative figure, so each
    // unlockAfter call adds its amount to this.
    private long mapsMobileBytes;

    @Before
    public void setUp() {
        // The singletons would otherwise keep the previous test's context and state; nulling them
        // makes the next getInstance build fresh ones for this application.
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TrafficUsageWindow.class, "instance", null);
        TrafficManagerTest.usage.clear();
        context = RuntimeEnvironment.getApplication();
        TrafficManagerTest.provideStats(context);
        setUsageAccess(context, AppOpsManager.MODE_IGNORED);
        // use() refers to these apps by uid: Maps 10001, Chat 10002, Mail 10003, News 10004.
        install(context, "com.example.maps", "Maps", 10001, mapsIcon);
        install(context, "com.example.chat", "Chat", 10002, new ColorDrawable(0xff0000ff));
        install(context, "com.example.mail", "Mail", 10003, new ColorDrawable(0xffff0000));
        install(context, "com.example.news", "News", 10004, new ColorDrawable(0xff00ffff));
    }

    /** Waits for the traffic worker's queue, then runs what it posted to the main thread. */
    private void settle() throws InterruptedException {
        // Runs pending main-thread work first, since it may queue more tasks on the worker.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // The marker counts down only after every task queued before it has run.
        TrafficManager.getInstance(context).execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The main thread keeps running meanwhile: work done on the worker may wait for it.
        for (int i = 0; i < 500 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the worker did not reach the marker in time.
        assertEquals(0, done.getCount());
        // Runs what the worker's last tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ToolFragment openToolPage(WFActivity activity) throws InterruptedException {
        ((CustomViewPager) activity.findViewById(R.id.info_flow_pager)).setCurrentItem(1);
        settle();
        return (ToolFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void toolPageShowsSpeedUsageSplitStatusDevicesAndTopApps() throws Exception {
        // The top-apps list needs both the phone permission and usage access; the next test shows
        // that either one alone is not enough.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        // Maps uses 3000 bytes on Wi-Fi and Chat 1000 on mobile, so two apps are listed, Maps
        // first.
        use(ConnectivityManager.TYPE_WIFI, 10001, 3000);
        use(ConnectivityManager.TYPE_MOBILE, 10002, 1000);
        // A snapshot recorded before midnight in this boot; since then 5 MB in all, 2 MB of them mobile.
        long dayStart = Long.parseLong(TrafficDatabase.getDayRange(new Date())[0]);
        long boot = TrafficManager.getInstance(context).takeSnapshot().getBootTime();
        TrafficManager.getInstance(context).saveSnapshot(new TrafficSnapshot(0, "CONNECTED", MB, 0, 0, 0, boot, dayStart - 1000));
        // The counters now total 5 MB + 1 MB = 6 MB, less the snapshot's 1 MB, which leaves 5 MB.
        // Mobile is 1 MB + 1 MB = 2 MB, so Wi-Fi shows 5 − 2 = 3.00MB and mobile shows 2.00 with
        // MB as its unit.
        ShadowTrafficStats.setTotalRxBytes(5 * MB);
        ShadowTrafficStats.setTotalTxBytes(MB);
        ShadowTrafficStats.setMobileRxBytes(MB);
        ShadowTrafficStats.setMobileTxBytes(MB);
        File arp = File.createTempFile("arp", null);
        // A fake ARP table with a header and two wlan0 entries; pointing CommonUtils at it makes
        // the device count 2.
        Files.write(arp.toPath(), ("IP HW Flags MAC Mask Device\n1.1.1.1 0x1 0x2 aa:bb:cc:dd:ee:01 * wlan0\n"
                + "1.1.1.7 0x1 0x2 aa:bb:cc:dd:ee:07 * wlan0\n").getBytes());
        ReflectionHelpers.setStaticField(CommonUtils.class, "arpFile", arp.getPath());

        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();
        WFActivity activity = main.get();
        ToolFragment tool = openToolPage(activity);
        View page = tool.getView();
        assertEquals("3.00MB", text(page, R.id.data_usage_wifi));
        assertEquals("2.00", text(page, R.id.data_usage_mobile));
        assertEquals("MB", text(page, R.id.data_usage_mobile_unit));
        assertEquals(View.VISIBLE, page.findViewById(R.id.remark_mobile).getVisibility());
        assertEquals("2", text(page, R.id.device_count));
        ListView top = (ListView) page.findViewById(R.id.wfsdk_tool_daily_traffic_list);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.wfsdk_tool_daily_traffic_no_permission).getVisibility());
        assertEquals(2, top.getAdapter().getCount());
        assertEquals("Maps", ((AppTraffic) top.getAdapter().getItem(0)).getLabel());

        // Live speed: 6000 KB more in the ten seconds since the last sample (app code reads the real
        // clock, so a slow run adds a little time).
        ReflectionHelpers.setField(tool, "lastSampleTime", System.currentTimeMillis() - 10000);
        ShadowTrafficStats.setTotalRxBytes(5 * MB + 6000 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 6000 KB over about 10 s is 600 KB/s. A tolerance of 10 allows roughly 0.17 s of extra
        // elapsed time (6000 / 10.17 ≈ 590). Idling for 2 s lets the sampling timer fire.
        assertEquals(600, Float.parseFloat(text(page, R.id.speed_data)), 10);
        assertEquals("KB/S", text(page, R.id.speed_unit));

        // Parallel arrays: clicking buttons[i] must start screens[i].
        int[] buttons = {R.id.wf_using_list, R.id.boost_container, R.id.check_container, R.id.wfsdk_daily_traffic_list_header};
        Class<?>[] screens = {DeviceListActivity.class, BoostActivity.class, NetWorkCheckActivity.class, DailyTrafficActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Paused while a usage query waits: its late answer starts no polling, new traffic shows no more.
        final CountDownLatch hold = new CountDownLatch(1);
        // This task holds the worker, so the usage query issued during the next 3 s of polling
        // waits behind it. Releasing it only after pause makes that query's answer arrive while
        // the page is paused.
        TrafficManager.getInstance(context).execute(new Runnable() {
            public void run() {
                try { hold.await(); } catch (InterruptedException e) { }
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.pause();
        hold.countDown();
        settle();
        // Mobile bytes grow to 3 MB. After 4 more seconds and settling, the page still shows 2.00,
        // so polling did not resume.
        ShadowTrafficStats.setMobileRxBytes(3 * MB);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertEquals("2.00", text(page, R.id.data_usage_mobile));
        // Its signal-strength listener goes with its view.
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        main.stop().destroy();
        // LISTEN_NONE shows the phone-state listener was unregistered when the view was destroyed.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void toolPageAsksForBothPermissionsBeforeListingApps() throws Exception {
        // Location granted before, so the main screen asks nothing itself.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WFActivity> controller = Robolectric.buildActivity(WFActivity.class).setup();
        WFActivity activity = controller.get();
        View page = openToolPage(activity).getView();
        View noPermission = page.findViewById(R.id.wfsdk_tool_daily_traffic_no_permission);
        assertEquals(View.VISIBLE, noPermission.getVisibility());

        // The phone permission row asks with request code 11; granted alone, nothing is listed yet.
        ((View) page.findViewById(R.id.wfsdk_daily_traffic_p1).getParent()).performClick();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Requests made through a fragment carry a fragment index in the upper bits, so only the
        // low 16 bits hold the code the page chose.
        assertEquals(11, requestCode & 0xffff);
        // Discards the activity start left by the request, so the next check sees only the
        // settings screen.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Grant result 0 is PERMISSION_GRANTED, delivered directly as the system would after the
        // dialog.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{0});
        settle();
        assertEquals(View.VISIBLE, noPermission.getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.wfsdk_tool_daily_traffic_right2).getVisibility());

        // The usage access row opens the settings; back with access and no traffic: the empty view.
        ((View) page.findViewById(R.id.wfsdk_daily_traffic_p2).getParent()).performClick();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the page check usage access again, now allowed.
        controller.pause().resume();
        settle();
        assertEquals(View.GONE, noPermission.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.wfsdk_no_daily_traffic_layout).getVisibility());
        // With nothing listed the header opens nothing.
        page.findViewById(R.id.wfsdk_daily_traffic_list_header).performClick();
        // getNextStartedActivity returns null, so the header click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dailyTrafficListsTheChosenDatesAppsAndTotal() throws Exception {
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        // Exactly 24 hours earlier, which the date list labels as yesterday's date.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
        AppTraffic maps = new AppTraffic("com.example.maps");
        AppTraffic chat = new AppTraffic("com.example.chat");
        maps.setBytes(3000);
        chat.setBytes(1000);
        new TrafficDatabase(context).saveDailyTraffic(Arrays.asList(chat, maps), yesterday);

        DailyTrafficActivity activity = Robolectric.buildActivity(DailyTrafficActivity.class).setup().get();
        settle();
        // Today first, with no traffic yet.
        Spinner dates = (Spinner) activity.findViewById(R.id.wfsdk_daily_traffic_date_picker);
        // Two entries: today, then the one date with stored rows.
        assertEquals(2, dates.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wfsdk_no_traffic_data).getVisibility());
        // Today has no rows, so the total is 0 formatted as a file size.
        assertEquals(activity.getString(R.string.wfsdk_daily_traffic_usage, Formatter.formatFileSize(activity, 0)),
                text(activity.getWindow().getDecorView(), R.id.wfsdk_daliy_traffic_usage));

        dates.setSelection(1);
        settle();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday),
                ((TextView) dates.getSelectedView()).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.wfsdk_no_traffic_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.wfsdk_daliy_traffic_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Maps", text(first, R.id.app_info));
        // Maps' 3000 of the day's 4000 bytes gives 75, so the bar shows each app's share of the
        // total.
        assertEquals(75, ((android.widget.ProgressBar) first.findViewById(R.id.progress)).getProgress());
        assertEquals(activity.getString(R.string.wfsdk_daily_traffic_usage, Formatter.formatFileSize(activity, 4000)),
                text(activity.getWindow().getDecorView(), R.id.wfsdk_daliy_traffic_usage));
    }

    /** As Android delivers an alarm's explicit broadcast: to a new manifest receiver only (send() would also reach
     * the registered one). */
    private void fire(String action) throws InterruptedException {
        // Uses the exact intent the alarm would deliver. alarm() also checks the schedule and
        // returns null when no such alarm exists.
        new TrafficBroadCastReceiver().onReceive(context, shadowOf(alarm(action)).getSavedIntent());
        settle();
    }

    private PendingIntent alarm(String action) {
        // Searches every scheduled alarm and identifies it by its wrapped intent's action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Daily, first at the next occurrence of its time.
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
                // Trigger time must fall within one day from now: expected now plus half a day,
                // with half a day of tolerance.
                assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY / 2, alarm.triggerAtTime, AlarmManager.INTERVAL_DAY / 2);
                return alarm.operation;
            }
        }
        // Null means no alarm with that action is scheduled, as after the report service is
        // destroyed.
        return null;
    }

    @Test
    public void receiverStoresSnapshotsAndTheDayEndReportPostsItsNotification() throws Exception {
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        ServiceController<DataReportNotificationService> report = Robolectric.buildService(DataReportNotificationService.class).create();
        // A day without traffic, or under 1 KB, is not worth a notification.
        fire(NOTIFY);
        assertNull(shadowOf(report.get()).getLastForegroundNotification());
        assertTrue(new TrafficDatabase(context).getRecordedDates().isEmpty());
        // 1023 bytes, one byte under 1 KB, with three empty icon slots: still no foreground
        // notification.
        report.get().updateNotification(1023, new Drawable[3]);
        assertNull(shadowOf(report.get()).getLastForegroundNotification());

        use(ConnectivityManager.TYPE_WIFI, 10001, 5000);
        use(ConnectivityManager.TYPE_MOBILE, 10002, 1000);
        // A network change, screen off while on mobile data and shutdown each store a snapshot.
        startOnMobile();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        TrafficDatabase database = new TrafficDatabase(context);
        assertEquals(3, database.getTotalRecords().size());

        // The notify alarm reports the day's usage and the top apps' icons (Chat's an adaptive one); the count
        // alarm stores it again, replacing the rows.
        install(context, "com.example.chat", "Chat", 10002, context.getDrawable(android.R.drawable.sym_def_app_icon));
        fire(NOTIFY);
        Notification notification = shadowOf(report.get()).getLastForegroundNotification();
        // The day's total is 5000 + 1000 = 6000 bytes.
        assertEquals(context.getString(R.string.wfsdk_datareport_notification_title, Formatter.formatFileSize(context, 6000)),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ImageView chat = notification.contentView.apply(context, null).findViewById(R.id.rcmd_notif_app2);
        assertTrue(((BitmapDrawable) chat.getDrawable()).getBitmap() != null);
        fire(COUNT);
        // The count alarm adds a fourth snapshot and replaces today's rows with the two apps that
        // had traffic.
        assertEquals(4, database.getTotalRecords().size());
        assertEquals(2, database.getDailyTraffic(new Date()).size());

        // Its tap opens daily traffic, which takes the notification away.
        Robolectric.buildActivity(DailyTrafficActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(report.get()).isForegroundStopped());
        // Without its listener the notify alarm is gone, the count alarm stays.
        report.destroy();
        assertNull(alarm(NOTIFY));
        assertTrue(alarm(COUNT) != null);
    }

    // Screen off, add moreMobileBytes to Maps' mobile total, backdate the screen-off time by away,
    // then unlock. Returns the window views that are present afterwards.
    private List<View> unlockAfter(Duration away, long moreMobileBytes) {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        mapsMobileBytes += moreMobileBytes;
        use(ConnectivityManager.TYPE_MOBILE, 10001, mapsMobileBytes);
        // The window reads the real clock: the screen went off that long ago.
        ReflectionHelpers.setField(TrafficUsageWindow.getInstance(), "lastScreenOffTime", System.currentTimeMillis() - away.toMillis());
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        return windows();
    }

    private void startOnMobile() {
        // Creating StartUpService registers the receivers. The broadcast then reports the shadow's
        // default active network, which this helper treats as mobile.
        Robolectric.buildService(StartUpService.class).create();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void usageWindowShowsMobileDataUsedWhileAwayAndTheTopApps() throws Exception {
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        startOnMobile();
        // After 11 minutes away and 1500 KB of mobile use, exactly one window appears, showing the
        // amount as 1 MB with Maps' icon first.
        List<View> windows = unlockAfter(Duration.ofMinutes(11), 1500 * 1024);
        assertEquals(1, windows.size());
        assertEquals("Used mobile traffic 1 MB today", text(windows.get(0), R.id.usage_text));
        assertEquals(mapsIcon, ((ImageView) windows.get(0).findViewById(R.id.icon1)).getDrawable());
        // It hides itself after 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void usageWindowStaysAwayAfterShortAbsenceLittleUseOrWhenTurnedOff() throws Exception {
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        startOnMobile();
        // Five minutes away is too short even with 2 MB. 400 KB more after 11 minutes is too
        // little. With the "show_data_usage" preference off, even 4 MB more shows nothing.
        assertTrue(unlockAfter(Duration.ofMinutes(5), 2 * MB).isEmpty());
        assertTrue(unlockAfter(Duration.ofMinutes(11), 400 * 1024).isEmpty());
        // commit writes the preference synchronously to the package-named file before the next
        // unlock is checked.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("show_data_usage", false).commit();
        assertTrue(unlockAfter(Duration.ofMinutes(11), 4 * MB).isEmpty());
    }
}
