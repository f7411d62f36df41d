/*
 * Turns scrolling into a collapsing header. As the layout scrolls, status and list views fade out,
 * a mini view slides in from the right, and a logo shrinks toward the top-left. initViews must run
 * after the children exist, because it looks up the two containers by id. The inner views of the
 * custom container are looked up once, on the first scroll callback. A pre-draw listener resets
 * the maximum scroll before every frame, so it follows the measured height of the custom view
 * minus the mini view.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.widget.Scrollable.OnScrollChangedListener;
import com.melnovio.netmaster.app.widget.Scrollable.ScrollableLayout;
import com.melnovio.netmaster.util.CommonUtils;

public class InfoFlowView extends ScrollableLayout {
    private LinearLayout customView;
    private View miniView;
    private View logoView;
    private View wifiSwitchContainer;
    private View wfUsingList;
    private View wfListTip;
    private View apStatus;
    private float logoTopOffset = 0.0F;

    public InfoFlowView(Context context) {
        super(context);
    }

    public InfoFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initViews() {
        customView = findViewById(R.id.info_flow_custom);
        miniView = findViewById(R.id.info_flow_custom_mini);
        setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int t, int previousT, int maxY) {
                // p is scroll progress, going from 0 at the top to 1 at maxY.
                float p = t / (float)maxY;
                int screenWidth = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                // The inner views are resolved once, on the first callback, and cached in the
                // fields.
                if (wifiSwitchContainer == null) {
                    wifiSwitchContainer = customView.findViewById(R.id.wifi_switch_container);
                    wfUsingList = customView.findViewById(R.id.wf_using_list);
                    wfListTip = customView.findViewById(R.id.wf_list_tip);
                    apStatus = customView.findViewById(R.id.ap_status);
                    logoView = customView.findViewById(R.id.ap_logo);
                }
                // The logo's top is read on every call, so layout changes are picked up; 42dp is
                // subtracted from it.
                logoTopOffset = logoView.getTop() - CommonUtils.dpToPx(getContext(), 42);
                // Alpha falls to zero at one third of the scroll (p = 1/3). Past that point the
                // list and tip are also made invisible.
                float fadeAlpha = 1 - p * 3;
                apStatus.setAlpha(fadeAlpha);
                wfUsingList.setAlpha(fadeAlpha);
                wfListTip.setAlpha(fadeAlpha);
                if ((p * 3) > 1) {
                    wfUsingList.setVisibility(View.INVISIBLE);
                    wfListTip.setVisibility(View.INVISIBLE);
                } else {
                    wfUsingList.setVisibility(View.VISIBLE);
                    wfListTip.setVisibility(View.VISIBLE);
                }
                // The switch container is shifted down by the same amount t that the scroll has
                // reached.
                wifiSwitchContainer.setTranslationY(t);
                // Squaring p gives a slow start: at p = 0.5 the mini view's alpha is only 0.25.
                miniView.setAlpha(p * p);
                miniView.setTranslationY(t);
                // At p = 0 the mini view sits one screen width to the right, and at p = 1 it is at
                // its laid-out position.
                miniView.setTranslationX(screenWidth * (1 - p));
                // This is the horizontal distance from the logo's centered position to a spot 8dp
                // from the left edge.
                int logoXOffset = (screenWidth - logoView.getMeasuredWidth()) / 2 - CommonUtils.dpToPx(getContext(), 8);
                // Pivoting at the top-left corner anchors that corner while scaling, so the
                // translations alone set where the logo ends up.
                logoView.setPivotX(0);
                logoView.setPivotY(0);
                logoView.setTranslationX(-1*logoXOffset*p);
                logoView.setTranslationY(t-logoTopOffset*p);
                // Scale runs from 1 at p = 0 down to 60/324 (about 0.185) at p = 1. For example,
                // at p = 0.5 it is 1 − 0.5·264/324 ≈ 0.59.
                logoView.setScaleX(1-p*(324-60) / 324);
                logoView.setScaleY(1-p*(324-60) / 324);
            }
        });

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {

            public boolean onPreDraw()
            {
                // The limit is one pixel more than the custom view's height minus the mini view's
                // height. Returning true lets the frame draw.
                int maxScrollHeight = customView.getMeasuredHeight() - miniView.getMeasuredHeight() + 1;
                setMaxScrollY(maxScrollHeight);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public ViewGroup getCustomView() {
        return customView;
    }

}
