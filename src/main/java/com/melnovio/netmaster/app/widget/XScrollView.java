/*
 * A ScrollView that watches for a downward swipe made while already scrolled to the top. When
 * Wi-Fi is connected, it reports that swipe to OverScrollManager and swallows the release. The
 * threshold is 8dp.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.melnovio.netmaster.app.widget.overscroll.OverScrollManager;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

public class XScrollView extends ScrollView {
    private float downX, downY;
    private int slopThreshold;
    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slopThreshold = CommonUtils.dpToPx(getContext(), 8);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The press point is kept in view coordinates for comparison on release.
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // a downward swipe while already scrolled to the top
            if (Math.abs(event.getY() - downY) > slopThreshold
                    && Math.abs(event.getY() - downY) > Math.abs(event.getX() - downX)
                    && event.getY() > downY && !canScrollVertically(-1)
                    && SpeedWiFiManager.isWifiConnected()) {
                // The swipe must exceed 8dp and be more vertical than horizontal. For example,
                // 40px down with 10px sideways qualifies. canScrollVertically(-1) being false
                // means the view is at the top.
                OverScrollManager.getInstance().onPullDown(true);
                // Returning true keeps the release from the ScrollView, so it does not finish its
                // own gesture.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
