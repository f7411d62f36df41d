/*
 * Vertical container that lets a header collapse by scrolling the whole group up to maxScrollY.
 * onMeasure stretches the child at the last index to fill the screen once the header is gone, and
 * onLayout stacks the children. onInterceptTouchEvent decides whether a vertical drag belongs to
 * the layout, using canScrollUp on the content under the finger. onTouchEvent then scrolls by the
 * finger's movement, and scrollTo clamps every offset.
 */
package com.melnovio.netmaster.app.widget.Scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stacks its children top to bottom and scrolls them up by at most maxScrollY, so a header of
 * that much collapses; the last child gets the height that is left on screen once it has. A
 * vertical drag scrolls the layout itself while it can, and the content under the finger after.
 */
public class ScrollableLayout extends ViewGroup {
    private OnScrollChangedListener listener;
    private int maxScrollY;
    private final int touchSlop;
    /**
     * The last finger position, used by onTouchEvent; downY is where the gesture began, and the
     * touch slop is measured from it.
     */
    private float lastY;
    private float downY;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public void setMaxScrollY(int maxScrollY) {
        if (maxScrollY == this.maxScrollY) {
            return;
        }
        this.maxScrollY = Math.max(0, maxScrollY);
        // An offset above the new limit is pulled back, so the header cannot stay scrolled further
        // than allowed.
        if (getScrollY() > this.maxScrollY) {
            scrollTo(0, this.maxScrollY);
        }
        // A relayout is needed because the last child's height depends on maxScrollY.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int used = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
            int childHeightSpec;
            if (i == count - 1) {
                // The last child gets the remaining height plus maxScrollY, so it fills the screen
                // when the header is fully collapsed. Example: height 1000, header 300 and
                // maxScrollY 300 give 1000. If the child at that index is GONE, no child is
                // stretched.
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - used + maxScrollY), MeasureSpec.EXACTLY);
            } else {
                // Other children measure against an UNSPECIFIED height, so wrap_content may be as
                // tall as its content.
                childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED), 0, lp.height);
            }
            child.measure(childWidthSpec, childHeightSpec);
            used += child.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are stacked from 0, left-aligned, with padding and margins ignored.
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // x is forced to 0 and y is clamped, and scrollBy also lands here. Example: y 400 with
        // maxScrollY 300 scrolls to 300.
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(t, oldt, maxScrollY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Moves within the touch slop of the down point stay with the children.
                if (Math.abs(dy) > touchSlop) {
                    // Up: while the header can still collapse. Down: once the content under the
                    // finger is back at its top.
                    boolean up = dy < 0 && getScrollY() < maxScrollY;
                    // getScrollY is added to turn the touch point into content coordinates, the
                    // frame canScrollUp expects.
                    boolean down = dy > 0 && getScrollY() > 0
                            && !canScrollUp(this, (int) ev.getX(), (int) ev.getY() + getScrollY());
                    dragging = up || down;
                    // lastY restarts at the intercepting move, so the first scrollBy does not jump
                    // by the slop.
                    lastY = ev.getY();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Scrolls by the finger delta in pixels: moving the finger up 20 px scrolls 20 px
                // further and collapses the header, and scrollTo clamps the result.
                scrollBy(0, (int) (lastY - ev.getY()));
                lastY = ev.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    /** Whether a view under (x, y), given in group's content coordinates, can still scroll up. */
    private static boolean canScrollUp(ViewGroup group, int x, int y) {
        // Children are checked from last to first, topmost drawn first, and the first one under
        // the point decides.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (child.canScrollVertically(-1)) {
                return true;
            }
            if (child instanceof ViewGroup) {
                // The point is moved into the child's content coordinates before its own children
                // are searched.
                return canScrollUp((ViewGroup) child, x - child.getLeft() + child.getScrollX(),
                        y - child.getTop() + child.getScrollY());
            }
            return false;
        }
        return false;
    }
}
