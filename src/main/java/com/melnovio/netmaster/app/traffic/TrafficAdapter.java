/*
 * Feeds a list of AppTraffic rows to an Android list view and draws each as an icon, a label, a
 * formatted byte count and a bar showing the app's share of all bytes. The list can be replaced
 * directly through setApps, or by posting a message to the internal handler, which also redraws.
 * Collapsed mode limits the visible rows to three.
 */
package com.melnovio.netmaster.app.traffic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;

import java.util.List;

public class TrafficAdapter extends BaseAdapter {
    private Context context;
    private List<AppTraffic> apps;
    private int layoutId;
    private boolean collapsed;
    private LayoutInflater inflater;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter. A message whose what is 1 must carry a List<AppTraffic> in obj; that list
     * replaces the current one and the view is refreshed. Other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setApps((List<AppTraffic>) msg.obj);
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    public TrafficAdapter(Context context, int layoutId, List<AppTraffic> apps) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        setCollapsed(false);
        setApps(apps);
    }

    public void setApps(List<AppTraffic> apps) {
        this.apps = apps;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (apps != null) {
            count = apps.size();
        }
        // When collapsed, 10 apps show as 3 rows, while 2 apps still show as 2.
        return collapsed && count > 3 ? 3 : count;
    }

    @Override
    public Object getItem(int i) {
        return apps != null ? apps.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = inflater.inflate(layoutId, null);
        AppTraffic appTraffic = apps.get(i);

        // 显示icon
        ImageView icon = view.findViewById(R.id.app_icon);
        icon.setImageDrawable(appTraffic.getIcon());

        // 显示app信息
        TextView label = view.findViewById(R.id.app_info);
        label.setText(appTraffic.getLabel());

        // 显示流量使用情况
        TextView usage = view.findViewById(R.id.app_usage);
        usage.setText(Formatter.formatFileSize(context, appTraffic.getBytes()));

        // 显示使用情况的百分比
        ProgressBar progress = view.findViewById(R.id.progress);
        // This is the percent of the whole list's bytes, as summed by TrafficManager.sumBytes: 250
        // of 1000 bytes gives 25.
        progress.setProgress((int) (appTraffic.getBytes() * 100 / TrafficManager.sumBytes(apps)));

        return view;
    }


}
