/*
 * Backs a Wi‑Fi list view by holding AccessPointInfo entries and binding each one to a recycled
 * row. A row shows the entry's signal icon (from SignalIconResolver.levelIcon), name, lock state,
 * remark and star rating. Click handlers are attached once, when a row is inflated, and they read
 * the entry from the view's tag. getView resets that tag on every bind, so a recycled row always
 * acts on the entry it currently shows. Tapping the middle starts ConnectingActivity for open or
 * saved entries and queues a password dialog for the rest; the right side opens a popup menu for
 * open or saved entries only.
 */
package com.melnovio.netmaster.app.accesspoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.dialog.DialogManager;
import com.melnovio.netmaster.app.dialog.PasswordDialog;
import com.melnovio.netmaster.app.dialog.PopupMenuFragment;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private List<AccessPointInfo> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Builds a new AccessPointInfo from each entry of the caller's list. A null list leaves the
     * adapter empty instead of failing.
     */
    public WifiListAdapter(Context context, List<AccessPointInfo> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        if (list != null) {
            for (AccessPointInfo apInfo : list) {
                this.items.add(new AccessPointInfo(apInfo));
            }
        }
    }

    /**
     * Unlike the constructor, this keeps the same entry objects and copies only the list. Later
     * additions to or removals from the caller's list therefore do not reach the adapter. A null
     * list is ignored.
     */
    private synchronized void replaceItems(List<AccessPointInfo> list) {
        if (list != null) {
            this.items = new ArrayList<>(list);
        }
    }

    /**
     * A null list keeps the current items and skips the refresh.
     */
    public void setItems(List<AccessPointInfo> list) {
        if (list != null) {
            replaceItems(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the row position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.wfsdk_widget_wifi_list_item, null);
            view.findViewById(R.id.wfsdk_middle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set at the end of getView, so at click time it holds the entry
                    // bound to this row.
                    AccessPointInfo apInfo = (AccessPointInfo) v.getTag();
                    if (apInfo.isOpenOrSaved()) {
                        Intent intent = new Intent(context, ConnectingActivity.class);
                        intent.putExtra("intent_extra_accesspoint_info", apInfo);
                        context.startActivity(intent);
                    } else {
                        // The entry's state is set to 4 before the password dialog is queued with
                        // DialogManager.
                        apInfo.setState(4);
                        PasswordDialog passwordDialog = new PasswordDialog(apInfo.getSsid(), apInfo, null);
                        DialogManager.getInstance().enqueue(context, null, passwordDialog);

                    }
                }
            });
            view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccessPointInfo apInfo = (AccessPointInfo) v.getTag();

                    if (apInfo.isOpenOrSaved()) {
                        PopupMenuFragment popupMenuFragment = new PopupMenuFragment();
                        // These casts require the adapter's context to be an Activity that is the
                        // menu's PopupListener.
                        popupMenuFragment.bind(context, apInfo, (PopupMenuFragment.PopupListener) context);
                        popupMenuFragment.show(((Activity) context).getFragmentManager(), "");
                    }
                }
            });

        }


        // Every visible attribute below is set again on each bind, because a recycled row still
        // carries the previous entry's visibility, colors and images.
        AccessPointInfo item = this.items.get(position);
        view.findViewById(R.id.level_icon).setBackgroundResource(SignalIconResolver.levelIcon(item.getSignalLevel(), item.isSaved()));
        TextView nameView = view.findViewById(R.id.name);
        nameView.setTextColor(this.context.getResources().getColor(R.color.wfsdk_common_text_color_black));
        nameView.setText(item.getSsid());

        ImageView lockIcon = view.findViewById(R.id.lock_icon);
        // The lock is visible by default here and is hidden below in the cases that need it.
        lockIcon.setVisibility(View.VISIBLE);
        TextView remarkView = view.findViewById(R.id.marks);
        RatingBar ratingBar = view.findViewById(R.id.stars_view);
        if (item.isOpenOrSaved()) {

            // getRemark() must not return null here.
            if (item.getRemark().isEmpty()) {
                remarkView.setVisibility(View.GONE);
            } else {
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(item.getRemark());
            }
            if (item.isSaved()) {
                lockIcon.setImageResource(R.drawable.wfsdk_ic_lock_open_on);
                // A saved entry in state 3 shows no lock icon at all.
                if (item.getState() == 3) {
                    lockIcon.setVisibility(View.GONE);

                }

                nameView.setTextColor(this.context.getResources().getColor(R.color.wfsdk_colorPrimaryText));

            } else {
                // An open, unsaved entry shows the open-lock icon only in states 1, 2, 4 or 5. In
                // any other state the icon is hidden.
                if (item.getState() == 2 || item.getState() == 1 || item.getState() == 5 || item.getState() == 4) {
                    lockIcon.setImageResource(R.drawable.wfsdk_ic_lock_open);


                } else {

                    lockIcon.setVisibility(View.GONE);


                }

            }


            // States 3 and 1 hide the rating. Otherwise a verified entry gets as many stars as
            // CommonUtils.getSpeedLevel returns for its fail count, all of them filled.
            if (item.getState() == 3 || item.getState() == 1) {
                ratingBar.setVisibility(View.GONE);

            } else {
                if (item.isVerified()) {
                    ratingBar.setNumStars(CommonUtils.getSpeedLevel(item.getFailCount()));
                    ratingBar.setRating(CommonUtils.getSpeedLevel(item.getFailCount()));
                } else {
                    // Unverified entries show a single empty star.
                    ratingBar.setNumStars(1);
                    ratingBar.setRating(0.0f);
                }
                ratingBar.setVisibility(View.VISIBLE);
            }


            view.findViewById(R.id.more_option).setVisibility(View.VISIBLE);
            view.findViewById(R.id.feel_lucky).setVisibility(View.GONE);
        } else {
            remarkView.setVisibility(View.GONE);
            lockIcon.setImageResource(R.drawable.wfsdk_ic_lock);
            ratingBar.setVisibility(View.GONE);
            view.findViewById(R.id.more_option).setVisibility(View.GONE);
            view.findViewById(R.id.feel_lucky).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.right).setTag(item);
        view.findViewById(R.id.wfsdk_middle).setTag(item);

        return view;
    }


}
