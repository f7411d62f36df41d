/*
 * List adapter for devices, showing an icon, a name and an IP address in each row. It keeps the
 * caller's list itself rather than a copy, so changes the caller makes appear once the adapter is
 * notified.
 */
package com.melnovio.netmaster.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.model.DeviceInfo;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context                 context;
    private LayoutInflater          inflater;
    private List<DeviceInfo>        devices;


    public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The reference is stored without copying, so the caller and the adapter share one list.
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view passed in is reused, and every field is rewritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wfsdk_device_list_item, null);
        }

        DeviceInfo device = devices.get(position);
        ImageView icon = convertView.findViewById(R.id.device_icon);
        icon.setImageResource(device.getIconRes());

        TextView name = convertView.findViewById(R.id.device_name);
        // With a null or empty name, the first row is labelled as the user's own device and any
        // other row as unknown; a non-empty name is shown as given at any position.
        if (device.getName() == null || device.getName().isEmpty()) {
            if (position == 0) {
                name.setText(context.getString(R.string.wfsdk_device_my));
            } else {
                name.setText(context.getString(R.string.wfsdk_device_unknown));
            }
        } else {
            name.setText(device.getName());
        }

        TextView ip = convertView.findViewById(R.id.device_ip);
        ip.setText(device.getIp());
        return convertView;
    }
}
