/*
 * Main activity that builds a two-page pager under a collapsible header and keeps the Wi-Fi list
 * and connection header current from the shared access point manager. onCreate wires the pager and
 * starts location once permission is there. onResume refreshes and listens for scan and connection
 * broadcasts until onPause, and onDestroy undoes the singleton hooks. From the list's popup menu,
 * forget requests go through the dialog queue, while disconnect acts at once.
 */
package com.melnovio.netmaster.app.activities;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.accesspoint.SignalIconResolver;
import com.melnovio.netmaster.app.accesspoint.WifiListAdapter;
import com.melnovio.netmaster.app.dialog.DeviceAdminDialog;
import com.melnovio.netmaster.app.dialog.DialogManager;
import com.melnovio.netmaster.app.dialog.ForgetNetworkDialog;
import com.melnovio.netmaster.app.dialog.PopupMenuFragment;
import com.melnovio.netmaster.app.dialog.RatingDialogManager;
import com.melnovio.netmaster.app.fragments.ToolFragment;
import com.melnovio.netmaster.app.service.deviceAdminReceiver;
import com.melnovio.netmaster.app.widget.InfoFlowView;
import com.melnovio.netmaster.app.widget.overscroll.OverScrollManager;
import com.melnovio.netmaster.app.widget.tabview.CustomViewPager;
import com.melnovio.netmaster.base.BaseActivity;
import com.melnovio.netmaster.util.LocationHelper;
import com.melnovio.netmaster.util.PermissionHelper;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;

/**
 * The main screen: a collapsing header over two pages, the Wi-Fi list (page 0) and the tools
 * (page 1). The action "CONNECT" opens the Wi-Fi list.
 */
public class WFActivity extends BaseActivity implements PopupMenuFragment.PopupListener {
    /**
     * Request code matched in onRequestPermissionsResult to tell the location request apart.
     */
    private static final int REQUEST_LOCATION = 1;

    private InfoFlowView infoFlowView;
    private CustomViewPager viewPager;
    private WifiListAdapter wifiListAdapter;
    /** While the screen is shown, new scan results and connection changes refresh the list and the header. */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public WFActivity() {
        super(R.layout.activity_wf);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoFlowView = findViewById(R.id.info_flow);
        infoFlowView.initViews();
        // A pull-down at the top of a page brings the collapsed header back.
        OverScrollManager.getInstance().setOnPullDownListener(new OverScrollManager.OnPullDownListener() {
            @Override
            public void onPullDown(boolean pulled) {
                // The pulled flag is ignored: any pull-down scrolls the header fully back to
                // offset 0.
                infoFlowView.scrollTo(0, 0);
            }
        });

        wifiListAdapter = new WifiListAdapter(this, SpeedWiFiAccessPointManager.getInstance().getAccessPoints());
        // One ListFragment instance is built here and returned for page 0, so its adapter stays
        // the one refresh updates. The tools page is created fresh in getItem, which
        // FragmentPagerAdapter calls only when it holds no fragment for that position.
        final ListFragment wifiListPage = new ListFragment();
        wifiListPage.setListAdapter(wifiListAdapter);
        viewPager = findViewById(R.id.info_flow_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? wifiListPage : new ToolFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Runs after setAdapter, since switching pages needs the adapter; it covers a launch that
        // already carries the CONNECT action.
        selectPage(getIntent());

        // With the permission already granted, location starts now; otherwise it starts in
        // onRequestPermissionsResult once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.getInstance().start(this);
        } else {
            PermissionHelper.requestPermission(this, REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
        // Device admin keeps the app alive: asked for on each start while it is not granted, outside
        // the dialog queue so it never holds back the list's dialogs.
        if (!((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this, deviceAdminReceiver.class))) {
            new DeviceAdminDialog(getString(R.string.app_name), null).show(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent rather than the launch one.
        setIntent(intent);
        selectPage(intent);
    }

    private void selectPage(Intent intent) {
        // Any other action, or none, leaves the pager on whatever page it shows.
        if ("CONNECT".equals(intent.getAction())) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before registering shows current data at once, even if no broadcast arrives
        // while the screen is shown.
        refresh();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        // Shown once after a boost, a connection or a network check armed it.
        RatingDialogManager.getInstance().showRatingDialog(this, false);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so both calls must stay in these two callbacks.
        unregisterReceiver(wifiReceiver);
        super.onPause();
    }

    private void refresh() {
        wifiListAdapter.setItems(SpeedWiFiAccessPointManager.getInstance().getAccessPoints());
        // When nothing is connected, current is null, so the header shows the no-connection text
        // and the level-0 icon.
        AccessPointInfo current = SpeedWiFiAccessPointManager.getInstance().getCurrent();
        ((TextView) findViewById(R.id.ap_status)).setText(current != null ? current.getSsid() : getString(R.string.wfsdk_no_connected));
        ((ImageView) findViewById(R.id.ap_logo)).setImageResource(SignalIconResolver.bigLevelIcon(current != null ? current.getLevel() : 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or any other request code, leaves location stopped.
        if (requestCode == REQUEST_LOCATION
                && PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationHelper.getInstance().start(this);
        }
    }

    @Override
    public void onDestroy() {
        LocationHelper.getInstance().stop();
        // The listener set in onCreate holds this activity's header view, so it is cleared to keep
        // the OverScrollManager singleton from holding on to it.
        OverScrollManager.getInstance().setOnPullDownListener(null);
        super.onDestroy();
    }

    @Override
    public void onForget(AccessPointInfo accessPointInfo) {
        // Queued through DialogManager rather than shown directly, so it waits its turn behind
        // other queued dialogs.
        DialogManager.getInstance().enqueue(this, null, new ForgetNetworkDialog(accessPointInfo.getSsid(), null));
    }

    /**
     * Disconnects the current Wi-Fi network right away, with no dialog; while the screen is
     * resumed, the state-change broadcast that follows refreshes the header.
     */
    @Override
    public void onDisconnect(AccessPointInfo accessPointInfo) {
        ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).disconnect();
    }
}
