/*
 * A compound view that shows a connection state with a progress bar, a status icon and a
 * description line. Every constructor chains to the three-argument one, which inflates the view's
 * own layout and binds the three children. setStatus switches the children between idle,
 * in-progress, finished and failed looks, and setText sets the description.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;

public class WifiConnectStatusChangeView extends LinearLayout {
    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView descriptionText;

    public WifiConnectStatusChangeView(Context context) {
        this(context, null);
    }

    public WifiConnectStatusChangeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WifiConnectStatusChangeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.wfsdk_widget_wifi_connect_status_change, this);
        // Children are bound as soon as they are inflated, so a view built in code has them too.
        progressBar = this.findViewById(R.id.wifi_progressing);
        statusIcon = this.findViewById(R.id.wifi_status);
        descriptionText = this.findViewById(R.id.wifi_description);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is built from XML. It starts in the idle state.
        setStatus(0);
    }

    /**
     * Codes: 1 shows the spinner and clears the icon; 2 and 3 hide it and set the finished or
     * failed icon. Any other code only hides the spinner. Only code 2 changes the text color, and
     * no other code resets it.
     */
    public void setStatus(int status) {
        switch (status) {
            case 2: // finished
                progressBar.setVisibility(GONE);
                statusIcon.setImageResource(R.drawable.wfsdk_finish);
                descriptionText.setTextColor(Color.parseColor("#02fdf9"));
                break;
            case 3: // failed
                progressBar.setVisibility(GONE);
                statusIcon.setImageResource(R.drawable.wfsdk_ic_failed);
                break;
            case 1: // in progress
                progressBar.setVisibility(VISIBLE);
                // Resource id 0 clears the icon.
                statusIcon.setImageResource(0);
                break;
            case 0:
            default:
                progressBar.setVisibility(GONE);
                // The idle state leaves the icon and text color as the previous status set them.
                break;
        }
    }

    public void setText(String text) {
        descriptionText.setText(text);
    }

}
