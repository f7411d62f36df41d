/*
 * A layout shown through WindowManager that the user can drag around the screen. setWindowParams
 * must be called first; until then updatePosition does nothing. It also sets the 8dp touch slop.
 * onTouchEvent records the down point, treats moves past the slop as a drag that repositions the
 * window from raw screen coordinates, and consumes the release after a drag.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melnovio.netmaster.util.CommonUtils;

public class MovableLayout extends LinearLayout {
    float downX;
    float downY;
    float rawX;
    float rawY;
    float downRawX;
    float downRawY;
    boolean dragging = false;
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    /**
     * The slop is static and shared by all instances. It stays 0 until setWindowParams is called,
     * and at 0 any movement starts a drag.
     */
    private static int touchSlop = 0;

    public MovableLayout(Context context) {
        super(context);
    }

    public MovableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updatePosition() {
        if (layoutParams == null || windowManager == null)
            return;
        // Subtracting the in-view touch point keeps the grabbed spot under the finger: touched
        // 30px into the view with the finger at screen x 200 gives x = 170.
        layoutParams.x = (int) (rawX - downX);
        // y is also shifted up by half the view's height.
        layoutParams.y = (int) (rawY - downY - getHeight() / 2);
        // updateViewLayout throws IllegalArgumentException when the view isn't attached to the
        // window manager. That case is ignored, so a late drag does nothing instead of crashing.
        try {
            windowManager.updateViewLayout(MovableLayout.this, layoutParams);
        } catch (IllegalArgumentException e) {
        }
    }

    public void setWindowParams(WindowManager wm, WindowManager.LayoutParams params) {
        this.layoutParams = params;
        this.windowManager = wm;
        touchSlop = CommonUtils.dpToPx(getContext(), 8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        rawX = ev.getRawX();
        rawY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downRawX = rawX;
                downRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                // Returning true on a release after a drag keeps the parent's handling from
                // treating it as a click.
                if (dragging) {
                    dragging = false;
                    updatePosition();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, so moves that stay back within the
                // slop on both axes do not reposition the window, even mid-drag.
                if (Math.abs(rawY - downRawY) > touchSlop || Math.abs(rawX - downRawX) > touchSlop) {
                    dragging = true;
                    updatePosition();
                }
                // Every move event is consumed, even those below the slop.
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
