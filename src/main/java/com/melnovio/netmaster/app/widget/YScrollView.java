/*
 * A ScrollView that fires a callback once the finger has moved more than 50dp vertically from its
 * first recorded press. Touch events are always passed on, so scrolling itself behaves normally.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.melnovio.netmaster.util.CommonUtils;

public class YScrollView extends ScrollView {
    /**
     * 0 also means "not set": a press at exactly y = 0 is treated as no press.
     */
    private float downY = 0f;
    private boolean scrollTriggered = false;
    private float slopThreshold;
    private OnScrollListener scrollListener;

    public YScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slopThreshold = CommonUtils.dpToPx(getContext(), 50);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first press is recorded and it is never reset. scrollTriggered is never
                // cleared either, so the callback fires at most once per instance.
                if (downY == 0) {
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Movement in either direction counts, on move or release. For example, 60dp from
                // the first press passes the 50dp threshold.
                if (!scrollTriggered && downY != 0f && Math.abs(event.getY() - downY) > slopThreshold) {
                    scrollTriggered = true;
                    if (scrollListener != null) {
                        scrollListener.onScrollTriggered();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public interface OnScrollListener {
        void onScrollTriggered();
    }
}
