/*
 * Shows a full-screen popup for one Wi-Fi access point. A header shows the SSID, signal icon, lock
 * icon and speed stars, and below it is a grid of actions chosen from the point's open or saved
 * flag, its state and its configuration. bind supplies the point, context and listener, and
 * populateMenu builds the menu once both bind has run and the view exists, whichever happens
 * second. Each grid entry is a map whose action key drives the click switch. The switch reports to
 * analytics and then calls the listener, starts ConnectingActivity or queues another dialog, and
 * always cancels the popup at the end.
 */
package com.melnovio.netmaster.app.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.accesspoint.SignalIconResolver;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupMenuFragment extends DialogFragment {
    /**
     * Set by bind and used for resources and the connect intent; populateMenu needs it non-null.
     */
    private Context context;
    private GridView gridView;
    private View rootView;
    /**
     * Null until bind runs; onCreateView checks it to decide whether the menu can be built yet.
     */
    private AccessPointInfo accessPoint;
    /**
     * May be null; the forget and disconnect branches check it before calling.
     */
    private PopupListener listener;
    /**
     * Refilled by each populateMenu run.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private String iconKey = "icon";
    private String textKey = "text";
    /**
     * iconKey and textKey feed the adapter; actionKey is read only by the click handler.
     */
    private String actionKey = "key";

    // icons and texts
    private int connectIconRes = R.drawable.wfsdk_connect_button;
    private int connectTextRes = R.string.wfsdk_menu_connect;

    private int disconnectIconRes = R.drawable.wfsdk_disconnect_button;
    private int disconnectTextRes = R.string.wfsdk_menu_disconnect;

    private int forgetIconRes = R.drawable.wfsdk_forget_button;
    private int forgetTextRes = R.string.wfsdk_menu_forget;

    private int shareIconRes = R.drawable.wfsdk_share_button;
    private int shareTextRes = R.string.wfsdk_menu_share;

    private int passwordIconRes = R.drawable.wfsdk_password_button;
    private int passwordTextRes = R.string.wfsdk_menu_password;

    private int reportIconRes = R.drawable.wfsdk_report_button;
    private int reportTextRes = R.string.wfsdk_menu_report;

    /**
     * A new instance has no access point until bind is called, so onCreateView leaves the menu
     * unbuilt.
     */
    public PopupMenuFragment() {
        super();
    }

    /**
     * Needs rootView, accessPoint and context all set; both bind and onCreateView check the one
     * they do not set themselves. It clears items before adding entries, so a second bind rebuilds
     * the grid instead of appending duplicates.
     */
    private void populateMenu() {
        TextView nameView = rootView.findViewById(R.id.name);
        nameView.setText(accessPoint.getSsid());

        View levelIcon = rootView.findViewById(R.id.level_icon);
        boolean saved = accessPoint.isSaved();
        // The signal icon depends on both the signal level and whether the point is saved.
        levelIcon.setBackgroundResource(SignalIconResolver.levelIcon(accessPoint.getSignalLevel(), saved));

        TextView ssidView = rootView.findViewById(R.id.name);
        // Black text is the default; the saved branch below switches it to the primary text color.
        ssidView.setTextColor(context.getResources().getColor(R.color.wfsdk_common_text_color_black));
        ssidView.setText(accessPoint.getSsid());

        rootView.findViewById(R.id.marks).setVisibility(View.GONE);

        ImageView lockIcon = rootView.findViewById(R.id.lock_icon);
        // The icon is made visible first so that only the open, unsaved, other-state branch hides
        // it.
        lockIcon.setVisibility(View.VISIBLE);
        // Locked points get the lock icon. Saved points get the open-on icon and primary text
        // color. Open unsaved points show the open icon at state 1, 2 or 5, and no icon
        // otherwise.
        if (!accessPoint.isOpenOrSaved()) {
            lockIcon.setImageResource(R.drawable.wfsdk_ic_lock);
        } else {
            if (saved) {
                lockIcon.setImageResource(R.drawable.wfsdk_ic_lock_open_on);
                ssidView.setTextColor(context.getResources().getColor(R.color.wfsdk_colorPrimaryText));
            } else {
                if (accessPoint.getState() == 2 ||
                        accessPoint.getState() == 1 ||
                        accessPoint.getState() == 5) {
                    lockIcon.setImageResource(R.drawable.wfsdk_ic_lock_open);
                } else {
                    lockIcon.setVisibility(View.GONE);
                }
            }

            // Stars appear only for open or saved points and are hidden at states 3 and 1. An
            // unverified point shows one empty star. Otherwise star count and rating both equal
            // getSpeedLevel(failCount), so the bar is always full.
            RatingBar starsView = rootView.findViewById(R.id.stars_view);
            // For locked points this block is skipped, so the star view keeps whatever visibility
            // the layout gives it.
            if (accessPoint.getState() == 3 || accessPoint.getState() == 1) {
                starsView.setVisibility(View.GONE);
            } else {
                if (!accessPoint.isVerified()) {
                    starsView.setNumStars(1);
                    starsView.setRating(0);
                } else {
                    starsView.setNumStars(CommonUtils.getSpeedLevel(accessPoint.getFailCount()));
                    starsView.setRating(
                            CommonUtils.getSpeedLevel(accessPoint.getFailCount()));
                }

                starsView.setVisibility(View.VISIBLE);
            }
        }

        // The cancel button and the transparent area around the menu both cancel the dialog.
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        rootView.findViewById(R.id.transparent_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        gridView = rootView.findViewById(R.id.container);

        // Open or saved points get: connect; disconnect if saved; password if unsaved and not
        // state 3; forget if isConfigured(ssid) returns true; share at state 1; and report always.
        // Locked points get only password.
        items.clear();
        // Example: a saved point at state 1 that isConfigured reports gets connect, disconnect,
        // forget, share and report, in that order. An open, unsaved point at state 2 gets connect
        // and password, then forget only if configured, then report.
        if (accessPoint.isOpenOrSaved()) {
            addItem(connectIconRes, connectTextRes, "connect");
            if (accessPoint.isSaved()) {
                addItem(disconnectIconRes, disconnectTextRes, "disconnect");
            }

            if (!accessPoint.isSaved() && accessPoint.getState() != 3) {
                addItem(passwordIconRes, passwordTextRes, "password");
            }

            // isConfigured(ssid) is called while the menu is built, not on click; its result only
            // decides whether the item appears.
            if (SpeedWiFiManager.isConfigured(accessPoint.getSsid())) {
                addItem(forgetIconRes, forgetTextRes, "forget");
            }

            if (accessPoint.getState() == 1) {
                addItem(shareIconRes, shareTextRes, "share");
            }

            addItem(reportIconRes, reportTextRes, "report");
        } else {
            addItem(passwordIconRes, passwordTextRes, "password");
        }

        // The order of these keys matches the view id array below, so the icon goes to item_icon
        // and the text goes to item_text. The action key is left unbound and is used only on
        // click.
        String[] keys = new String[]{iconKey, textKey};

        SimpleAdapter adapter = new SimpleAdapter(context, items, R.layout.wfsdk_popup_item, keys,
                new int[]{R.id.item_icon, R.id.item_text});

        gridView.setAdapter(adapter);

        // set menu items click event
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes items directly, because the adapter was built over
                // this same list in the same order.
                String key = items.get(position).get(actionKey).toString();
                switch (key) {
                    case "forget":
                        AnalyticsManager.getInstance().reportClickForget();
                        if (listener != null) {
                            listener.onForget(accessPoint);
                        }
                        break;

                    case "connect":
                        AnalyticsManager.getInstance().reportClickConnect();
                        Intent intent = new Intent(context, ConnectingActivity.class);
                        // ShareDialog uses the same extra key when it starts ConnectingActivity
                        // with a password.
                        intent.putExtra("intent_extra_accesspoint_info", accessPoint);
                        startActivity(intent);
                        break;

                    case "share":
                        AnalyticsManager.getInstance().reportClickShare();
                        // The share dialog gets no cancel listener and is queued on the host
                        // activity through DialogManager.
                        ShareDialog shareDialog = new ShareDialog(accessPoint.getSsid(), accessPoint, null);
                        DialogManager.getInstance().enqueue(getActivity(), null, shareDialog);
                        break;

                    case "disconnect":
                        AnalyticsManager.getInstance().reportClickDisconnect();
                        if (listener != null) {
                            listener.onDisconnect(accessPoint);
                        }
                        break;

                    case "report":
                        AnalyticsManager.getInstance().reportClickReport();
                        ReportDialog reportDialog = new ReportDialog(
                                getString(R.string.wfsdk_report_title, accessPoint.getSsid()), null);
                        DialogManager.getInstance().enqueue(getActivity(), null, reportDialog);
                        break;

                    case "password":
                        AnalyticsManager.getInstance().reportClickInputPsk();
                        // This changes the AccessPointInfo the caller passed to bind, before the
                        // password dialog sees it.
                        accessPoint.setState(4);
                        PasswordDialog passwordDialog = new PasswordDialog(accessPoint.getSsid(), accessPoint, null);
                        DialogManager.getInstance().enqueue(getActivity(), null, passwordDialog);
                        break;
                }

                // Runs after every item, including a key the switch does not match, so any tap
                // closes the popup.
                getDialog().cancel();
            }
        });
    }

    /**
     * The label is resolved to a string now through the fragment's resources, so this runs only
     * after the view has been created.
     */
    private void addItem(int iconRes, int textRes, String key) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put(iconKey, iconRes);
        item.put(textKey, getString(textRes));
        item.put(actionKey, key);
        items.add(item);
    }

    /**
     * If the view already exists, the menu is rebuilt right away; otherwise onCreateView builds it
     * when the view is made.
     */
    public void bind(Context context, AccessPointInfo accessPoint, PopupListener listener) {
        this.accessPoint = accessPoint;
        this.context = context;
        this.listener = listener;

        if (rootView != null)
            populateMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme makes the dialog fill the screen with no title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature is removed before the content is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow()
                .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfsdk_popupMenuColor)));

        rootView = inflater.inflate(R.layout.wfsdk_dialog_wifi_popup, container);

        // A null point means bind has not run yet; bind will build the menu later.
        if (accessPoint != null) {
            populateMenu();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Only forget and disconnect go back to the caller; the other actions are handled inside the
     * fragment.
     */
    public interface PopupListener {
        void onForget(AccessPointInfo accessPointInfo);
        void onDisconnect(AccessPointInfo accessPointInfo);
    }
}
