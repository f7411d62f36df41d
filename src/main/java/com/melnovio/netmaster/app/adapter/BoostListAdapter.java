/*
 * List adapter showing each app's icon, package name and traffic used, its share of total traffic
 * as a progress bar, and a selected state on a tagged checkbox view. The list is ordered once, at
 * construction, by AppTrafficHelper.sortByTraffic, and the adapter offers no way to replace it.
 */
package com.melnovio.netmaster.app.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.model.AppEntry;
import com.melnovio.netmaster.util.AppTrafficHelper;
import com.melnovio.netmaster.util.Logger;

import java.util.List;

public class BoostListAdapter extends BaseAdapter{

    private Context                     context;
    private LayoutInflater              inflater;
    private List<AppEntry>              apps;

    public BoostListAdapter(Context context, List<AppEntry> apps) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Rows appear in the order returned by sortByTraffic; position indexes that result, not
        // the caller's list.
        this.apps = AppTrafficHelper.sortByTraffic(apps);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        // No item is returned, so callers must use the position to index the sorted list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wfsdk_boost_list_item, null);
        }
        AppEntry app = apps.get(position);

        ImageView icon = convertView.findViewById(R.id.app_icon);
        icon.setImageDrawable(app.getIcon());

        TextView pkgInfo = convertView.findViewById(R.id.app_info);
        pkgInfo.setText(app.getPackageName());

        TextView usage = convertView.findViewById(R.id.app_usage) ;
        usage.setText(Formatter.formatFileSize(context, app.getUsage()));

        ProgressBar progress = convertView.findViewById(R.id.progress);
        // The percent is usage times 100, computed as a long, divided by the helper's total; usage
        // of 250 out of a total of 1000 gives 25.
        progress.setProgress((int) (app.getUsage() * 100L / AppTrafficHelper.getTotalTraffic()));

        // The checkbox is found by a tag taken from a string resource rather than by id; when no
        // view has that tag, an error is logged and the row still renders.
        View checkBox = convertView.findViewWithTag(convertView.getResources().getString(R.string.wfsdk_net_speed_checkbox));
        if (checkBox != null) {
            checkBox.setSelected(app.isChecked());
        } else {
            Logger.logError("checkbox is null!");
        }

        return convertView;
    }

}
