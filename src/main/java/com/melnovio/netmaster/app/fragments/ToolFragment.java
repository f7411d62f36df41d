/*
 * Builds a network tools screen: a gauge pointer that shows live throughput, a ring that splits
 * today's usage into Wi-Fi and mobile, the current connection, a count of nearby devices, and a
 * per-app daily traffic list that needs two permissions. One Handler runs two self-rescheduling
 * loops: MSG_SPEED samples the byte counters every second, and MSG_TRAFFIC queries usage, then
 * posts MSG_REFRESH, which re-arms MSG_TRAFFIC after 3 s. onResume starts both loops and onPause
 * empties the queue. The daily list is loaded on TrafficManager's executor and comes back as
 * MSG_DAILY. A connectivity receiver and a signal-strength listener call refreshWifiStatus;
 * onCreateView registers them and onDestroyView removes them.
 */
package com.melnovio.netmaster.app.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.accesspoint.SignalIconResolver;
import com.melnovio.netmaster.app.activities.BoostActivity;
import com.melnovio.netmaster.app.activities.DailyTrafficActivity;
import com.melnovio.netmaster.app.activities.DeviceListActivity;
import com.melnovio.netmaster.app.activities.NetWorkCheckActivity;
import com.melnovio.netmaster.app.service.BroadcastReceiver;
import com.melnovio.netmaster.app.traffic.AppTraffic;
import com.melnovio.netmaster.app.traffic.TrafficAdapter;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.app.traffic.TrafficSnapshot;
import com.melnovio.netmaster.app.widget.CircleView;
import com.melnovio.netmaster.app.widget.YScrollView;
import com.melnovio.netmaster.app.widget.tabview.CustomViewPager;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.Logger;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class ToolFragment extends Fragment {
    private ListView dailyTrafficList;
    private List<AppTraffic> dailyTrafficItems;
    private TrafficAdapter dailyTrafficAdapter;
    private View rootView;
    private ProgressBar loadingBar;
    private ImageView dailyTrafficOpenIcon, runtimePermActionIcon, usageAccessActionIcon, runtimePermStatusIcon, usageAccessStatusIcon;
    private TextView runtimePermText, usageAccessText;
    private RelativeLayout runtimePermRow, usageAccessRow;
    private RelativeLayout dailyTrafficHeader;
    private LinearLayout noTrafficLayout;
    private LinearLayout noPermissionLayout;
    private LinearLayout giftLayout;
    /**
     * Bit flags for permissionState: PERM_ALL is 1 | 2 = 3. permissionState only ever gains bits
     * through |=, so once both grants are seen it stays PERM_ALL for the rest of the fragment's
     * life.
     */
    private int STATE_NONE = 0;
    private int PERM_WIFI = 1;
    private int PERM_MOBILE = 2;
    private int PERM_ALL = PERM_WIFI | PERM_MOBILE;
    private int permissionState = STATE_NONE;

    /**
     * Sum of the latest daily list as computed by TrafficManager.getTotalTraffic; it is reassigned
     * on every MSG_DAILY.
     */
    private long dailyTrafficTotal;
    /**
     * The handler's message codes: speed tick, daily list result, usage query, and usage redraw.
     */
    private final int MSG_SPEED = 1;
    private final int MSG_DAILY = 2;
    private final int MSG_TRAFFIC = 3;
    private final int MSG_REFRESH = 4;

    private ImageView speedPointer;
    private TextView speedValueText;
    private TextView speedUnitText;
    private TextView deviceCountText;

    private CircleView circleOut;

    private TextView wifiUsageText;
    private TextView mobileUsageText;
    private TextView mobileUnitText;
    /**
     * Written by the TrafficCallback as the query values divided by 1024, and read by MSG_REFRESH,
     * which treats them as KB.
     */
    private long wifiUsageKb = 0;
    private long mobileUsageKb = 0;

    /**
     * Baseline for computeSpeedKbps. A lastSampleTime of 0 means no sample has been taken yet, so
     * the first call only records the baseline.
     */
    private long lastTotalKb = 0;
    private long lastSampleTime = 0;
    /**
     * Pointer rotation at zero speed. The gauge spans 270 degrees from here, so full scale is 45 +
     * 270 = 315 degrees.
     */
    private int pointerOffset = 45;

    /**
     * Started when the fragment becomes visible and is not already running, and cancelled when
     * hidden; every use is null-checked.
     */
    private ObjectAnimator primaryAnimator;
    private ObjectAnimator secondaryAnimator;

    private View levelIcon;
    private TextView apNameText;
    private TextView wifiRemarkText;
    private TextView mobileRemarkText;
    private TextView noConnectRemarkText;
    /**
     * Latest value from signalListener. It stays null until the first callback and is passed as is
     * to SignalIconResolver.signalIcon.
     */
    private SignalStrength signalStrength;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the fragment;
     * its cases update views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SPEED:
                    if (getActivity() == null) {
                        break;
                    }
                    // obj is the Float autoboxed from computeSpeedKbps when the message was built.
                    float speed = (float) msg.obj;
                    // Zero or above 10 KB/s is shown as a whole number, and below 10 with one
                    // decimal: 3.46 gives "3.5 KB/S" and 250.4 gives "250 KB/S". From 1000 upward
                    // the value is divided by 1024 and shown in MB/S, so 2048 gives "2.0 MB/S" and
                    // 1000 gives "1.0 MB/S".
                    if (speed == 0 || speed > 10) {
                        if (speed >= 1000) {
                            DecimalFormat df = new DecimalFormat("0.0");
                            speedValueText.setText(df.format(speed / 1024));
                            speedUnitText.setText("MB/S");
                        } else {
                            DecimalFormat df = new DecimalFormat("0");
                            speedValueText.setText(df.format(speed));
                            speedUnitText.setText("KB/S");
                        }
                    } else {
                        DecimalFormat df = new DecimalFormat("0.0");
                        speedValueText.setText(df.format(speed));
                        speedUnitText.setText("KB/S");
                    }
                    // Speed is clamped to 500 and mapped linearly onto 270 degrees: 250 KB/s gives
                    // 250*270/500 + 45 = 180 degrees, and anything from 500 up gives 315.
                    float speedMax = speed >= 500 ? 500 : speed;
                    int degree = (int) (speedMax * 270 / 500) + pointerOffset;
                    // Animates from the pointer's current rotation, so each tick continues from
                    // where the last one stopped.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(speedPointer, "rotation", speedPointer.getRotation(), degree);
                    animator.setInterpolator(new AnticipateOvershootInterpolator());
                    animator.setDuration(400);
                    animator.start();

                    // The sample is taken now but shown one second later, so each reading covers
                    // the interval ending when the previous tick ran. The loop continues until
                    // onPause removes the message.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_SPEED, computeSpeedKbps()), 1000);
                    break;

                case MSG_DAILY:
                    loadingBar.setVisibility(View.INVISIBLE);
                    // The list built by getDailyTraffic on the executor thread in
                    // loadDailyTraffic; it replaces any earlier list.
                    dailyTrafficItems = (List<AppTraffic>) msg.obj;
                    dailyTrafficTotal = TrafficManager.getTotalTraffic(dailyTrafficItems);
                    dailyTrafficAdapter.setApps(dailyTrafficItems);
                    dailyTrafficAdapter.notifyDataSetChanged();
                    noPermissionLayout.setVisibility(View.GONE);
                    // With rows, the header and every row open DailyTrafficActivity. With none,
                    // only the header listener is cleared; a leftover row listener still does
                    // nothing because openDailyTraffic checks the adapter count.
                    if (dailyTrafficAdapter.getCount() > 0) {
                        dailyTrafficList.setVisibility(View.VISIBLE);
                        noTrafficLayout.setVisibility(View.GONE);
                        dailyTrafficOpenIcon.setVisibility(View.VISIBLE);
                        dailyTrafficHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDailyTraffic();
                            }
                        });
                        dailyTrafficList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                openDailyTraffic();
                            }
                        });
                    } else {
                        dailyTrafficList.setVisibility(View.GONE);
                        noTrafficLayout.setVisibility(View.VISIBLE);
                        dailyTrafficOpenIcon.setVisibility(View.INVISIBLE);
                        dailyTrafficHeader.setOnClickListener(null);
                    }
                    break;

                case MSG_TRAFFIC:
                    // The callback only stores the two numbers and posts MSG_REFRESH, so all view
                    // updates happen in handleMessage.
                    TrafficManager.getInstance(getActivity()).queryTraffic(new TrafficManager.TrafficCallback() {

                        @Override
                        public void onResult(long totalKb, long mobileKb) {
                            mobileUsageKb = mobileKb / 1024;
                            // Wi-Fi usage is derived as the total minus the mobile part.
                            wifiUsageKb = (totalKb - mobileKb) / 1024;
                            handler.sendEmptyMessage(MSG_REFRESH);
                        }

                    });
                    break;
                case MSG_REFRESH:
                    if (getActivity() == null) {
                        break;
                    }
                    long wifiUsage = wifiUsageKb;
                    DecimalFormat usageFormat = new DecimalFormat("0.00");
                    // Thresholds are in KB: 1536 shows "1.50" plus the MB string, 2621440 shows
                    // "2.50" plus the GB string, and 800 shows "800" plus the KB string.
                    if (wifiUsage >= 1024 * 1024) {
                        wifiUsageText.setText(usageFormat.format(wifiUsage * 1.0 / 1024 / 1024) + getString(R.string.wifi_notification_gb));
                    } else if (wifiUsage >= 1024) {
                        wifiUsageText.setText(usageFormat.format(wifiUsage * 1.0 / 1024) + getString(R.string.wifi_notification_mb));
                    } else {
                        wifiUsageText.setText(wifiUsage + getString(R.string.wifi_notification_kb));
                    }
                    long mobileUsage = mobileUsageKb;
                    if (mobileUsage >= 1024 * 1024) {
                        // Unlike the Wi-Fi line, the mobile number and its unit go into two
                        // separate TextViews.
                        mobileUsageText.setText(usageFormat.format(mobileUsage * 1.0 / 1024 / 1024));
                        mobileUnitText.setText(getString(R.string.wifi_notification_gb));
                    } else if (mobileUsage >= 1024) {
                        mobileUsageText.setText(usageFormat.format(mobileUsage * 1.0 / 1024));
                        mobileUnitText.setText(getString(R.string.wifi_notification_mb));
                    } else {
                        mobileUsageText.setText(mobileUsage + "");
                        mobileUnitText.setText(getString(R.string.wifi_notification_kb));
                    }
                    // The outer ring angle is the mobile share of 360. For mobile 300 and Wi-Fi
                    // 900 it is 360*300/1200 = 90, using long math and truncating. A zero total
                    // keeps the angle at 0 and avoids dividing by zero.
                    int angle = 0;
                    if (mobileUsageKb + wifiUsageKb > 0) {
                        angle = (int) (360 * mobileUsageKb / (wifiUsageKb + mobileUsageKb));
                    }
                    circleOut.setAngle(angle);
                    // Closes the MSG_TRAFFIC -> query -> MSG_REFRESH cycle, repeating about every
                    // 3 s until onPause clears the queue. A query answered after onPause re-arms
                    // nothing, and a re-arm replaces a pending one, so one cycle runs at a time.
                    handler.removeMessages(MSG_TRAFFIC);
                    if (isResumed()) {
                        handler.sendEmptyMessageDelayed(MSG_TRAFFIC, 3000);
                    }
                    break;
            }

        }

    };
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    private PhoneStateListener signalListener;

    /**
     * Switches among three layouts (Wi-Fi, mobile, none) and picks the matching remark text and
     * level icon. Callers are the connectivity receiver, the signal listener, onCreateView and
     * setUserVisibleHint.
     */
    private void refreshWifiStatus() {
        if (getActivity() == null) {
            return;
        }

        if (SpeedWiFiManager.isWifiConnected()) {
            levelIcon.setVisibility(View.VISIBLE);
            wifiRemarkText.setVisibility(View.VISIBLE);
            mobileRemarkText.setVisibility(View.GONE);
            noConnectRemarkText.setVisibility(View.GONE);
            apNameText.setText(SpeedWiFiManager.getWifiInfo().getSSID());
            // When no current access point is known, the icon uses bigLevelIcon(100) and the
            // generic connected text.
            if (SpeedWiFiAccessPointManager.getInstance().getCurrent() != null) {
                levelIcon.setBackgroundResource(SignalIconResolver.bigLevelIcon(SpeedWiFiAccessPointManager.getInstance().getCurrent().getLevel()));
            } else {
                levelIcon.setBackgroundResource(SignalIconResolver.bigLevelIcon(100));
            }
            if (SpeedWiFiAccessPointManager.getInstance().getCurrent() != null) {
                // A security value of 3 selects the wfsdk_connected_open text; every other value,
                // like a missing access point, gets wfsdk_connected_status.
                if (SpeedWiFiAccessPointManager.getInstance().getCurrent().getSecurity() == 3) {
                    wifiRemarkText.setText(getString(R.string.wfsdk_connected_open));
                } else {
                    wifiRemarkText.setText(getString(R.string.wfsdk_connected_status));
                }
            } else {
                wifiRemarkText.setText(getString(R.string.wfsdk_connected_status));
            }
        } else if (SpeedWiFiManager.isMobileConnected()) {
            levelIcon.setVisibility(View.VISIBLE);
            wifiRemarkText.setVisibility(View.GONE);
            mobileRemarkText.setVisibility(View.VISIBLE);
            noConnectRemarkText.setVisibility(View.GONE);
            // For mobile data the label shows the active network's subtype name, and it is hidden
            // when there is no active NetworkInfo.
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            apNameText.setVisibility(View.VISIBLE);
            if (activeNetInfo != null) {
                apNameText.setText(activeNetInfo.getSubtypeName());
            } else {
                apNameText.setVisibility(View.GONE);
            }
            // Uses the last reading from signalListener, which may still be null before the first
            // callback.
            levelIcon.setBackgroundResource(SignalIconResolver.signalIcon(signalStrength));
        } else {
            levelIcon.setVisibility(View.GONE);
            wifiRemarkText.setVisibility(View.GONE);
            mobileRemarkText.setVisibility(View.GONE);
            noConnectRemarkText.setVisibility(View.VISIBLE);
            apNameText.setText(getString(R.string.wfsdk_no_connected));
        }
    }

    /**
     * Runs only when both permission bits are set. It shows the loading bar, hides the open icon,
     * runs getDailyTraffic(date) on TrafficManager's executor and posts the result as MSG_DAILY.
     * Several lifecycle callbacks call it, so it can run repeatedly, and each result replaces the
     * previous list.
     */
    private void loadDailyTraffic(final Date date) {

        if (permissionState != PERM_ALL) {
            Logger.logDebug("not get all permission");
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            dailyTrafficOpenIcon.setVisibility(View.INVISIBLE);
            TrafficManager.getInstance(getContext()).execute(new Runnable() {

                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(MSG_DAILY, TrafficManager.getInstance(getContext()).getDailyTraffic(date)));
                }
            });
        }
    }

    /**
     * Adds sent and received bytes, converts them to KB, and divides the change by the elapsed
     * milliseconds, times 1000, to get KB/s. For example, 600 KB more over 1200 ms gives 500. The
     * baseline survives onPause, so the first tick after resuming averages over the whole paused
     * gap.
     */
    private float computeSpeedKbps() {
        TrafficSnapshot snapshot = TrafficManager.getInstance(getActivity()).getSnapshot();
        long totalKb = (snapshot.getTotalTxBytes() + snapshot.getTotalRxBytes()) / 1024;
        long currentTime = System.currentTimeMillis();
        float speed = 0;
        if (lastSampleTime > 0) {
            speed = (float) ((totalKb - lastTotalKb) * 1000) / (currentTime - lastSampleTime);
        }
        lastSampleTime = currentTime;
        lastTotalKb = totalKb;
        return speed;
    }

    /**
     * Opens the detail screen only when the adapter has rows, which guards listeners left over
     * from an earlier non-empty list.
     */
    private void openDailyTraffic() {
        if (dailyTrafficAdapter.getCount() > 0) {
            startActivity(new Intent(getActivity(), DailyTrafficActivity.class).setAction("ToolFragment"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the whole screen, starts the connection watchers, and decides from
        // the two permission checks whether to load the daily list.
        View view = inflater.inflate(R.layout.wfsdk_fragment_tool, container, false);
        rootView = view;
        levelIcon = view.findViewById(R.id.level_icon);
        apNameText = view.findViewById(R.id.ap_name);
        wifiRemarkText = view.findViewById(R.id.remark_wifi);
        mobileRemarkText = view.findViewById(R.id.remark_mobile);
        // Both the mobile and the no-connection remarks switch the host activity's pager back to
        // page 0.
        mobileRemarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                CustomViewPager viewPager = getActivity().getWindow().getDecorView().findViewById(R.id.info_flow_pager);
                viewPager.setCurrentItem(0);
            }
        });
        noConnectRemarkText = view.findViewById(R.id.remark_no_connect);
        noConnectRemarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                CustomViewPager viewPager = getActivity().getWindow().getDecorView().findViewById(R.id.info_flow_pager);
                viewPager.setCurrentItem(0);
            }
        });
        // The filter and receiver are created once per fragment instance and reused when the view
        // is recreated; registration itself happens once per view.
        if (connectivityFilter == null) {
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null && handler != null) {
                        if (intent.getAction().contentEquals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            refreshWifiStatus();
                        }
                    }
                }
            };
        }
        // Paired with unregisterReceiver in onDestroyView, so a registration lasts exactly one
        // view lifetime.
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is kept in a field so onDestroyView can detach the same instance with
        // LISTEN_NONE. A signal change redraws only while mobile is connected, since only the
        // mobile icon depends on it.
        telephonyManager.listen(signalListener = new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                ToolFragment.this.signalStrength = signalStrength;
                if (SpeedWiFiManager.isMobileConnected()) {
                    refreshWifiStatus();
                }
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // Sets the initial connection state before any broadcast arrives.
        refreshWifiStatus();

        CircleView circleIn = view.findViewById(R.id.circle_in);
        // The inner circle is a full 360-degree track, and the outer circle's angle is set by
        // MSG_REFRESH.
        circleIn.setColorAndWidth(getResources().getColor(R.color.wfsdk_circle_in), 4);
        circleIn.setAngle(360);

        circleOut = view.findViewById(R.id.circle_out);
        circleOut.setColorAndWidth(getResources().getColor(R.color.wfsdk_circle_out), 8);

        wifiUsageText = rootView.findViewById(R.id.data_usage_wifi);
        mobileUsageText = rootView.findViewById(R.id.data_usage_mobile);
        mobileUnitText = rootView.findViewById(R.id.data_usage_mobile_unit);

        speedPointer = view.findViewById(R.id.speed_pointer);
        // Puts the pointer at the zero-speed position before the first MSG_SPEED animates it.
        speedPointer.setRotation(pointerOffset);
        speedValueText = view.findViewById(R.id.speed_data);
        speedUnitText = view.findViewById(R.id.speed_unit);

        deviceCountText = view.findViewById(R.id.device_count);
        // The device count is the number of ARP entries; setUserVisibleHint recounts it each time
        // the page is shown.
        deviceCountText.setText(String.valueOf(CommonUtils.countArpEntries()));
        view.findViewById(R.id.wf_using_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), DeviceListActivity.class));
            }
        });

        view.findViewById(R.id.boost_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().reportNetworkBoost("ToolFragment");
                Intent intent = new Intent(getActivity(), BoostActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        });

        view.findViewById(R.id.check_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), NetWorkCheckActivity.class).setAction("ToolFragment"));
            }
        });

        loadingBar = view.findViewById(R.id.loading);
        dailyTrafficHeader = view.findViewById(R.id.wfsdk_daily_traffic_list_header);
        dailyTrafficList = view.findViewById(R.id.wfsdk_tool_daily_traffic_list);
        dailyTrafficOpenIcon = view.findViewById(R.id.wfsdk_tool_daily_traffic_right1);
        runtimePermActionIcon = view.findViewById(R.id.wfsdk_tool_daily_traffic_right2);
        usageAccessActionIcon = view.findViewById(R.id.wfsdk_tool_daily_traffic_right3);

        runtimePermStatusIcon = view.findViewById(R.id.wfsdk_daily_traffic_p1);
        usageAccessStatusIcon = view.findViewById(R.id.wfsdk_daily_traffic_p2);
        // The permission rows are taken as the RelativeLayout parents of the status icons, so the
        // layout must keep that nesting.
        runtimePermRow = (RelativeLayout) runtimePermStatusIcon.getParent();
        usageAccessRow = (RelativeLayout) usageAccessStatusIcon.getParent();
        runtimePermText = view.findViewById(R.id.wfsdk_tool_daily_traffic_t1);
        usageAccessText = view.findViewById(R.id.wfsdk_tool_daily_traffic_t2);
        noTrafficLayout = view.findViewById(R.id.wfsdk_no_daily_traffic_layout);
        noPermissionLayout = view.findViewById(R.id.wfsdk_tool_daily_traffic_no_permission);

        // On a fresh fragment dailyTrafficItems is still null here; MSG_DAILY later supplies the
        // list through setApps.
        dailyTrafficAdapter = new TrafficAdapter(getContext(), R.layout.wfsdk_daily_traffic_top_list_item, dailyTrafficItems);
        dailyTrafficAdapter.setCollapsed(true);
        dailyTrafficList.setAdapter(dailyTrafficAdapter);

        //permission handling
        if (TrafficManager.hasRuntimePermission(getContext())) {
            runtimePermActionIcon.setVisibility(View.INVISIBLE);
            runtimePermStatusIcon.setImageResource(R.drawable.wfsdk_ic_connected);
            runtimePermText.setText(R.string.wfsdk_tool_daily_traffic_permission11);
            // Marks the runtime grant. Otherwise a row tap requests it, and the outcome arrives in
            // onRequestPermissionsResult.
            permissionState |= PERM_WIFI;
        } else {
            runtimePermRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrafficManager.requestRuntimePermission(ToolFragment.this);
                }
            });
        }

        if (TrafficManager.hasUsageAccess(getContext())) {
            usageAccessActionIcon.setVisibility(View.INVISIBLE);
            usageAccessStatusIcon.setImageResource(R.drawable.wfsdk_ic_connected);
            usageAccessText.setText(R.string.wfsdk_tool_daily_traffic_permission22);
            permissionState |= PERM_MOBILE;
        } else {
            // Usage access has no result callback here; onResume checks it again when the user
            // returns to the fragment.
            usageAccessRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrafficManager.requestUsageAccess(getActivity());
                }
            });
        }

        // The daily list loads immediately only when both grants are already held; otherwise the
        // no-permission panel stays visible.
        if (permissionState == PERM_ALL) {
            noPermissionLayout.setVisibility(View.GONE);
            loadDailyTraffic(new Date());
        } else {
            noPermissionLayout.setVisibility(View.VISIBLE);
        }

        giftLayout = view.findViewById(R.id.frag_tool_gift);
        if (giftLayout != null) {
            giftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.showMvWall(getActivity());
                }
            });
        }
        // The scroll hint shows until the "home" indicator is recorded. Tapping it scrolls to the
        // list container's height minus the scroll view's height, which is the bottom of the
        // content. The bounce animation repeats until the first scroll cancels it, hides the tip
        // and records the flag.
        if (!CommonUtils.isIndicatorShown("home")) {
            view.findViewById(R.id.list_tip).setVisibility(View.VISIBLE);
            view.findViewById(R.id.list_tip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    rootView.findViewById(R.id.scroll_view).scrollTo(0, rootView.findViewById(R.id.list_container).getMeasuredHeight() - rootView.findViewById(R.id.scroll_view).getHeight());
                }
            });
            final ObjectAnimator tipAnim = ObjectAnimator.ofFloat(view.findViewById(R.id.list_tip), "translationY", 0, 20, 0);
            tipAnim.setDuration(1000);
            tipAnim.setStartDelay(250);
            tipAnim.setRepeatCount(ValueAnimator.INFINITE);
            tipAnim.setRepeatMode(ValueAnimator.RESTART);
            tipAnim.start();
            YScrollView scrollView = view.findViewById(R.id.scroll_view);
            scrollView.setOnScrollListener(new YScrollView.OnScrollListener() {
                @Override
                public void onScrollTriggered() {
                    // dismiss hint
                    tipAnim.cancel();
                    view.findViewById(R.id.list_tip).setVisibility(View.GONE);
                    CommonUtils.setIndicatorShown("home");
                }
            });
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes both registrations made in onCreateView.
        getActivity().unregisterReceiver(connectivityReceiver);
        ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Empties the queue, which stops both the speed and usage loops. A daily load still
        // running on the executor can still post MSG_DAILY afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 11 is handled. Success is judged by rechecking hasRuntimePermission
        // rather than by reading grantResults, and the row's click handler is then removed.
        if (requestCode == 11) {
            if (TrafficManager.hasRuntimePermission(getContext())) {
                permissionState |= PERM_WIFI;
                runtimePermActionIcon.setVisibility(View.INVISIBLE);
                runtimePermRow.setOnClickListener(null);
                runtimePermStatusIcon.setImageResource(R.drawable.wfsdk_ic_connected);
                runtimePermText.setText(R.string.wfsdk_tool_daily_traffic_permission11);
                loadDailyTraffic(new Date());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts both loops. The sample taken here uses the baseline left from before the pause.
        handler.sendMessage(handler.obtainMessage(MSG_SPEED, computeSpeedKbps()));
        handler.sendEmptyMessage(MSG_TRAFFIC);
        // Usage access can be granted outside the app, so it is rechecked on every resume; when
        // granted, the row is marked and the daily list reloads.
        if (TrafficManager.hasUsageAccess(getContext())) {
            permissionState |= PERM_MOBILE;
            usageAccessActionIcon.setVisibility(View.INVISIBLE);
            usageAccessStatusIcon.setImageResource(R.drawable.wfsdk_ic_connected);
            usageAccessText.setText(R.string.wfsdk_tool_daily_traffic_permission22);
            usageAccessRow.setOnClickListener(null);
            loadDailyTraffic(new Date());
        }
        if (getUserVisibleHint()) {
            if (null != secondaryAnimator && !secondaryAnimator.isRunning()) {
                secondaryAnimator.start();
            }
            if (null != primaryAnimator && !primaryAnimator.isRunning()) {
                primaryAnimator.start();
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && permissionState == PERM_ALL) {
            loadDailyTraffic(new Date());
        }
        if (isVisibleToUser) {
            if (null != secondaryAnimator && !secondaryAnimator.isRunning()) {
                secondaryAnimator.start();
            }
            if (null != primaryAnimator && !primaryAnimator.isRunning()) {
                primaryAnimator.start();
            }
            if (null != levelIcon) {
                refreshWifiStatus();
            }
            if (null != deviceCountText) {
                deviceCountText.setText(String.valueOf(CommonUtils.countArpEntries()));
            }

        } else {
            if (null != secondaryAnimator) {
                secondaryAnimator.cancel();
            }
            if (null != primaryAnimator) {
                primaryAnimator.cancel();
            }
        }
    }
}
