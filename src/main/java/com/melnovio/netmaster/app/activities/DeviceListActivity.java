/*
 * Shows the devices on the current Wi-Fi network, built from the ARP lines in CommonUtils.arpFile
 * plus this device's own entry. While spinning animations run, the collected MAC addresses go to
 * SpeedWiFiManager for a manufacturer lookup. The answer fills in names and icons, and message 0
 * then stops the spinner and slides the list in. The activity also binds WifiP2PService as its
 * PeerListener, renames listed devices whose IP matches a reported peer, and records those peers
 * in connectedDevices. devices is the list the adapter shows, so each change is followed by a
 * handler message that refreshes it.
 */
package com.melnovio.netmaster.app.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.adapter.DeviceListAdapter;
import com.melnovio.netmaster.app.model.DeviceInfo;
import com.melnovio.netmaster.app.service.WifiP2PService;
import com.melnovio.netmaster.util.AnimationListenerBase;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.speedwifilibrary.api.ResultCallback;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends AppCompatActivity implements WifiP2PService.PeerListener
{
    /**
     * Backing list of the adapter, with index 0 being this device; it is only cleared and appended
     * to, never replaced, so the adapter keeps seeing the same list.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * Peers reported by the P2P service, stored as name and IP with no MAC and icon 0; used only
     * to look names up by IP.
     */
    private ArrayList<DeviceInfo> connectedDevices = new ArrayList<>();
    /**
     * MACs of the accepted ARP lines in the order they were added to devices, sent as the
     * manufacturer query.
     */
    private List<String> macAddresses = new ArrayList<>();
    private ListView listView;
    private DeviceListAdapter adapter;
    private RotateAnimation frontAnimation;
    private RotateAnimation backAnimation;
    /**
     * Once bound, registers this activity as the service's peer listener; a disconnect changes
     * nothing here.
     */
    private ServiceConnection p2pConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((WifiP2PService.WifiP2PBinder) service).setPeerListener(DeviceListActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private String intToIp(int i)
    {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Swaps the scan button for the spinner container; the rotations were attached to their views
     * in onCreate, and startNow sets their start time to this moment.
     */
    private void startScanAnimations()
    {
        findViewById(R.id.scan_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.scan_container).setVisibility(View.VISIBLE);
        frontAnimation.startNow();
        backAnimation.startNow();
    }

    /**
     * Linear search of connectedDevices by exact IP string that returns the first matching peer's
     * name, or null. loadArpTable runs before bindService in onCreate, so during that scan the
     * list is empty and every lookup yields null.
     */
    private String findNameByAddress(String address)
    {
        for (int i = 0; i < connectedDevices.size(); i++) {
            if (connectedDevices.get(i).getIp().compareTo(address) == 0)
                return connectedDevices.get(i).getName();
        }
        return null;
    }

    /**
     * Rebuilds devices so that index 0 is always this device. Each later entry i pairs with
     * macAddresses.get(i - 1), and the lookup callback relies on that pairing. Any exception is
     * printed and ends the scan through message 0, and the lists keep whatever they held at that
     * point.
     */
    private void loadArpTable()
    {
        try (BufferedReader br = new BufferedReader(new FileReader(CommonUtils.arpFile))) {
            String line;

            macAddresses.clear();
            devices.clear();
            // This device's own row takes its IP from the Wi-Fi info in dotted form and has no
            // slot in macAddresses.
            devices.add(new DeviceInfo(findNameByAddress(intToIp(SpeedWiFiManager.getWifiInfo().getIpAddress())), SpeedWiFiManager.getWifiInfo().getMacAddress(),
                    intToIp(SpeedWiFiManager.getWifiInfo().getIpAddress()), R.drawable.wfsdk_my));

            while ((line = br.readLine()) != null) {
                // Splits on runs of spaces; column 0 is used as the IP and column 3 as the MAC.
                String[] columns = line.split(" +");
                // Keep only complete ARP entries (flags 0x2)
                if ((columns != null) && (columns.length >= 4) && (columns[0].contains(".")) && (columns[2].compareTo("0x2") == 0))
                {
                    devices.add(new DeviceInfo(findNameByAddress(columns[0]), columns[3], columns[0], R.drawable.wfsdk_unknown));
                    macAddresses.add(columns[3]);
                }
            }

            // Whether or not the lookup succeeds, the callback ends the scan with message 0.
            SpeedWiFiManager.queryManufacturers(macAddresses, new ResultCallback() {
                @Override
                public void onResult(String data, boolean success)
                {
                    if (success) {
                        if (data != null && !data.isEmpty()) {
                            try {
                                JSONArray array = new JSONArray(data);
                                // Starts at 1 to skip this device and reads array element i - 1
                                // for devices[i], so devices[2] reads array[1], keyed by its own
                                // MAC. An array shorter than the list throws JSONException at the
                                // first missing index, and later rows keep their defaults.
                                for (int i = 1; i < devices.size(); i++) {
                                    JSONObject entry = (JSONObject) array.get(i - 1);
                                    // optString gives an empty string when the MAC key is absent,
                                    // and the icon choice below maps that to the unknown icon.
                                    String manufacturer = entry.optString(devices.get(i).getMac());
                                    // A peer name already found takes precedence over the
                                    // manufacturer.
                                    if (devices.get(i).getName() == null || devices.get(i).getName().isEmpty())
                                        devices.get(i).setName(manufacturer);

                                    if (manufacturer.compareTo("Apple, Inc.") == 0)
                                        devices.get(i).setIcon(R.drawable.wfsdk_apple);
                                    else if (manufacturer.contains("Intel Corporate"))
                                        devices.get(i).setIcon(R.drawable.wfsdk_windows);

                                    else if (manufacturer.isEmpty())
                                        devices.get(i).setIcon(R.drawable.wfsdk_unknown);
                                    else
                                        devices.get(i).setIcon(R.drawable.wfsdk_android);
                                }
                            } catch (JSONException e)
                            {
                                Logger.logDebug(e.toString());
                            }
                        }
                    }
                    if (handler != null)
                        handler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            // The message is posted rather than handled at once, so when this happens inside
            // onCreate the container is hidden only after startScanAnimations has shown it.
            e.printStackTrace();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the thread that created the
     * activity. Message 0 ends a scan, and message 1 only refreshes the list after a peer rename.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    findViewById(R.id.scan_container).setVisibility(View.GONE);
                    findViewById(R.id.scan_btn).setVisibility(View.VISIBLE);

                    final AnimatorSet set = new AnimatorSet();

                    // Read after layout; the light travels from 0 to one button width and then to
                    // two.
                    int scanBtnWidth = findViewById(R.id.scan_btn).getMeasuredWidth();

                    ObjectAnimator move = ObjectAnimator.ofFloat(findViewById(R.id.btn_light), "translationX",
                            0.f, scanBtnWidth, scanBtnWidth*2);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(findViewById(R.id.btn_light), "alpha",
                            .3f, 1.f, .3f, 0.f, 0.f);
                    // The set's 2 s duration applies to both animators, and with repeat count 2
                    // each plays three times after the 500 ms delay.
                    set.setDuration(2000);
                    set.setStartDelay(500);
                    move.setRepeatCount(2);
                    alpha.setRepeatCount(2);
                    // The light is visible only while the sweep runs and is hidden when its last
                    // repeat ends.
                    move.addListener(new AnimationListenerBase.AnimatorEndListener(){
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            findViewById(R.id.btn_light).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            findViewById(R.id.btn_light).setVisibility(View.VISIBLE);
                        }
                    });
                    set.play(move).with(alpha);
                    set.start();

                    ((TextView) findViewById(R.id.list_title)).setText(getString(R.string.wfsdk_device_list_header,
                            devices.size(), SpeedWiFiManager.getWifiInfo().getSSID()));

                    // The header set above counts this device's row too; the list then refreshes
                    // and its container slides in.
                    adapter.notifyDataSetChanged();
                    Animation animation = AnimationUtils.loadAnimation(DeviceListActivity.this, R.anim.wfsdk_move_top);
                    animation.setInterpolator(new DecelerateInterpolator());
                    findViewById(R.id.device_list_container).startAnimation(animation);
                    break;

                case 1:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Renames the first listed device with the same IP and records the peer; a peer whose IP is
     * not in the list is ignored. Each repeat call for one address adds another connectedDevices
     * entry.
     */
    @Override
    public void addPeer(String name, String addr)
    {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIp().compareTo(addr) == 0) {
                devices.get(i).setName(name);
                connectedDevices.add(new DeviceInfo(name, null, addr, 0));
                if (handler != null)
                    handler.sendEmptyMessage(1);
                break;
            }
        }
    }

    /**
     * Drops the first peer with that name from connectedDevices only; the row in devices keeps the
     * name and no refresh is posted.
     */
    @Override
    public void removePeer(String name)
    {
        for (int i = 0; i < connectedDevices.size(); i++) {
            if (connectedDevices.get(i).getName().compareTo(name) == 0)
            {
                connectedDevices.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wfsdk_activity_device_list);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AnalyticsManager.getInstance().reportDeviceList("open list");

        findViewById(R.id.scan_btn_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().reportDeviceList("open appwall");
                CommonUtils.showMvWall(DeviceListActivity.this);
            }
        });

        listView = findViewById(R.id.device_list);
        // Created before the scan so that later notifyDataSetChanged calls reach it.
        adapter = new DeviceListAdapter(this, devices);
        listView.setAdapter(adapter);

        LinearInterpolator interpolator = new LinearInterpolator();
        // Both rotations turn about their view centres forever at a steady rate, one turn per 1.5
        // s in front and one per 10 s behind.
        frontAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        frontAnimation.setDuration(1500);
        frontAnimation.setRepeatCount(Animation.INFINITE);
        frontAnimation.setInterpolator(interpolator);

        backAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        backAnimation.setDuration(10000);
        backAnimation.setRepeatCount(Animation.INFINITE);
        backAnimation.setInterpolator(interpolator);

        findViewById(R.id.animation_front).setAnimation(frontAnimation);
        findViewById(R.id.animation_back).setAnimation(backAnimation);

        // The scan is read first, the spinner shown next, and the service bound last, so peers can
        // only rename rows that already exist.
        loadArpTable();
        startScanAnimations();
        bindService(new Intent(this, WifiP2PService.class), p2pConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        connectedDevices.clear();
        unbindService(p2pConnection);
        super.onDestroy();
    }
}
