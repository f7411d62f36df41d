/*
 * Shows per-app data usage for one day, chosen from a spinner of dates. loadTraffic runs on
 * TrafficManager's executor: on its first run it fetches the date list, then fetches the selected
 * day's traffic and its total, and posts refreshRunnable to the handler. That runnable updates the
 * list, the spinner, the total text and the empty view, then hides the loading view. Picking a
 * different spinner position sets selectedDate from dates and reloads. onCreate must assign every
 * view and both adapters before its first loadTraffic, because the runnable uses all of them.
 */
package com.melnovio.netmaster.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.traffic.AppTraffic;
import com.melnovio.netmaster.app.traffic.TrafficAdapter;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DailyTrafficActivity extends BaseActivity {

    private Context context;

    private Handler handler;

    private RelativeLayout loadingView;
    private RelativeLayout noTrafficView;
    private TextView usageText;
    private RelativeLayout listHeader;
    /**
     * Sum from TrafficManager.sumUsage for the loaded day, shown through Formatter.formatFileSize.
     * It is 0 until the first load finishes.
     */
    private long totalUsage;

    private Runnable refreshRunnable;
    private LayoutInflater inflater;

    private TrafficAdapter trafficAdapter;
    DateAdapter dateAdapter;

    private ListView trafficList;

    /**
     * Starts as the current time, not as an entry of dates, so the first load asks for today's
     * traffic.
     */
    private Date selectedDate;
    /**
     * Starts at 0, so the spinner's initial selection of position 0 does not trigger a second
     * load.
     */
    private int selectedIndex;


    private List<AppTraffic> trafficItems;
    private List<Date> dates;


    public DailyTrafficActivity() {
        super(R.layout.wfsdk_activity_daliy_traffic);
        context = this;
        // Bound to the looper of the thread that constructs the activity; refreshRunnable runs
        // there.
        handler = new Handler();

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A null or empty list counts as "no traffic".
                if (trafficItems != null && trafficItems.size() > 0) {
                    noTrafficView.setVisibility(View.GONE);
                }  else {
                    noTrafficView.setVisibility(View.VISIBLE);
                }
                trafficAdapter.setApps(trafficItems);
                trafficAdapter.notifyDataSetChanged();

                // The header is only ever shown, never hidden again, once dates are available.
                if (dates != null && dates.size() > 0) {
                    listHeader.setVisibility(View.VISIBLE);
                }
                dateAdapter.notifyDataSetChanged();
                usageText.setText(getString(R.string.wfsdk_daily_traffic_usage,
                        Formatter.formatFileSize(context, totalUsage)));

                loadingView.setVisibility(View.GONE);
            }
        };
    }

    private void loadTraffic() {
        loadingView.setVisibility(View.VISIBLE);
        TrafficManager.getInstance(getApplicationContext()).execute(new Runnable() {
            @Override
            public void run() {
                // Dates are fetched once; later reloads for another day reuse the same list.
                if (dates == null) {
                    dates = TrafficManager.getInstance(getApplicationContext()).getDates();
                }
                trafficItems = TrafficManager.getInstance(getApplicationContext()).getTraffic(selectedDate);

                totalUsage = TrafficManager.sumUsage(trafficItems);

                handler.post(refreshRunnable);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().reportDailyTraffic("start", getIntent().getAction());

        // Cancels the data report notification when this screen opens.
        sendBroadcast(new Intent("cancel_data_report_notification"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(R.string.wfsdk_tool_daily_traffic_title);


        inflater = getLayoutInflater();

        loadingView = findViewById(R.id.loading);
        listHeader = findViewById(R.id.wfsdk_daily_traffic_list_header);
        noTrafficView = findViewById(R.id.wfsdk_no_traffic_data);
        usageText = findViewById(R.id.wfsdk_daliy_traffic_usage);
        // Shows the zero total before any data has loaded.
        usageText.setText(getString(R.string.wfsdk_daily_traffic_usage,
                Formatter.formatFileSize(context, totalUsage)));

        trafficList = findViewById(R.id.wfsdk_daliy_traffic_list);


        selectedIndex = 0;
        // Must be set before loadTraffic, which reads it on the executor thread.
        selectedDate = new Date();

        Spinner datePicker = findViewById(R.id.wfsdk_daily_traffic_date_picker);
        dateAdapter = new DateAdapter();
        datePicker.setAdapter(dateAdapter);
        datePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips reselection of the day already shown. Positions index into dates, which
                // the spinner only shows once they are loaded.
                if (position != selectedIndex) {
                    selectedIndex = position;
                    selectedDate = dates.get(position);
                    loadTraffic();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // trafficItems is still null here; refreshRunnable supplies the list after loading.
        trafficAdapter = new TrafficAdapter(context, R.layout.wfsdk_daily_traffic_list_item,
                trafficItems);

        trafficList.setAdapter(trafficAdapter);

        usageText.setText(getString(R.string.wfsdk_daily_traffic_usage,
                Formatter.formatFileSize(context, totalUsage)));

        loadTraffic();
    }



    public class DateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Empty until the background load fills dates, after which refreshRunnable notifies
            // the spinner.
            return dates != null ? dates.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return dates != null ? dates.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the date's epoch milliseconds, or -1 while dates is unloaded.
            return dates != null ? dates.get(position).getTime() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wfsdk_daily_traffic_date, null);
            }
            // Each row shows its date in yyyy-MM-dd form.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            ((TextView) (convertView.findViewById(R.id.wfsdk_daily_traffic_date_text)))
                    .setText(dateFormat.format(dates.get(position)));

            return convertView;
        }
    }
}
