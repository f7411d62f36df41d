/*
 * List adapter showing access points as rows, each with a star or plain icon, a name, optional
 * marks and a distance label. It works on its own copy of the list, which setAccessPoints replaces
 * wholesale before asking the view to refresh.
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
import com.melnovio.netmaster.app.accesspoint.AccessPoint;

import java.util.ArrayList;
import java.util.List;

public class AccessPointAdapter extends BaseAdapter {
    private Context                 context;
    private LayoutInflater          inflater;
    private List<AccessPoint>       accessPoints;

    public AccessPointAdapter(Context context, List<AccessPoint> accessPoints) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Copied, so later changes to the caller's list don't reach the rows until setAccessPoints
        // is called.
        this.accessPoints = new ArrayList<>(accessPoints);
    }

    public void setAccessPoints(List<AccessPoint> accessPoints) {
        this.accessPoints = new ArrayList<>(accessPoints);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accessPoints.size();
    }

    @Override
    public Object getItem(int position) {
        // No item is returned, so click handlers must use the position to index the access point
        // list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view passed in is reused, so every field below is rewritten,
        // including the visibility of the marks.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wfsdk_widget_map_list_item, null);
        }

        AccessPoint ap = accessPoints.get(position);

        ImageView icon = convertView.findViewById(R.id.icon);
        // A positive rating shows the star icon; zero or below shows the plain icon.
        if (ap.rating > 0) {
            icon.setImageResource(R.drawable.wfsdk_free_star_on);
        } else {
            icon.setImageResource(R.drawable.wfsdk_free_on);
        }

        TextView name = convertView.findViewById(R.id.name);
        name.setText(ap.name);

        TextView marks = convertView.findViewById(R.id.marks);
        // An empty marks string hides the field, and a recycled row is made visible again when
        // marks are present.
        if (ap.marks.isEmpty()) {
            marks.setVisibility(View.GONE);
        } else {
            marks.setVisibility(View.VISIBLE);
            marks.setText(ap.marks);
        }

        TextView distance = convertView.findViewById(R.id.meter);
        // The distance is cast to int before formatting, so a distance of 12.9 shows as 12.
        distance.setText(context.getString(R.string.wifi_distance, (int) ap.distance));

        return convertView;
    }
}
