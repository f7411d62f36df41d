/*
 * List adapter that renders each JSON object of a JSONArray as a row with a name, a description,
 * an icon loaded by Glide from its URL, and a button that opens the item's url with ACTION_VIEW. A
 * null array is replaced by an empty one, which shows no rows. A JSONException while binding a row
 * is reported to analytics and printed, and the row is still returned; fields after the failing
 * key keep whatever the view held before.
 */
package com.melnovio.netmaster.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheckAdapter extends BaseAdapter {
    private Context                     context;
    private LayoutInflater              inflater;
    private JSONArray                   items;


    public NetworkCheckAdapter(Context context, JSONArray items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        // A null array becomes an empty one, so getCount returns 0 instead of failing.
        if (this.items == null) {
            this.items = new JSONArray();
        }
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // No item is returned, so callers must read the array by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wfsdk_network_check_item, null);
        }

        try {
            JSONObject item = items.getJSONObject(position);
            // getString throws when a key is missing, so "name", "description", "icon" and "url"
            // are all required for a row to bind fully.
            String name = item.getString("name");
            TextView nameField = convertView.findViewById(R.id.wfsdk_network_ad_name);
            nameField.setText(name);

            String description = item.getString("description");
            TextView descriptionField = convertView.findViewById(R.id.wfsdk_network_ad_description);
            descriptionField.setText(description);

            ImageView iconField = convertView.findViewById(R.id.wfsdk_network_ad_icon);
            String icon = item.getString("icon");
            Glide.with(context.getApplicationContext()).load(icon).centerCrop().into(iconField);

            Button downloadBtn = convertView.findViewById(R.id.wfsdk_network_ad_btn) ;
            final String url = item.getString("url");
            final String apkName = name + ".apk";
            final String fileName;
            // "file_name" is optional and defaults to the name plus ".apk"; a name of "Foo" gives
            // "Foo.apk".
            if (item.has("file_name")) {
                fileName = item.getString("file_name");
            } else {
                fileName = apkName;
            }
            // The listener is set again on every bind, so a recycled button opens the current
            // row's url.
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });

        } catch (JSONException e) {
            // The failure is sent to analytics with the exception text, then printed, and
            // rendering continues.
            AnalyticsManager.getInstance().reportException("exception", "NetWorkCheckAdapter parse data: " + e.toString());
            e.printStackTrace();
        }

        return convertView;
    }
}
