/*
 * An EditText that reports taps on its right-hand compound drawable to a listener. A press and a
 * release that land in the rightmost strip, as wide as the drawable's bounds, are both consumed;
 * the release also calls the listener. Without a listener, or with no right drawable, every touch
 * gets the normal EditText handling.
 */
package com.melnovio.netmaster.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class XEditText extends EditText {
    /**
     * 右侧图标在 compound drawables 中的下标
     */
    final int drawableIndex = 2;
    private OnDrawableRightClickListener drawableRightListener;

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (drawableRightListener != null) {
                    Drawable drawable = getCompoundDrawables()[drawableIndex];
                    // The hit zone is measured from the view's right edge and ignores padding:
                    // width 300 with a 48px icon accepts x ≥ 252.
                    if (drawable != null && event.getX() >= (getWidth() - drawable.getBounds().width())) {
                        // Consuming the press keeps it from reaching the EditText's own touch
                        // handling.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawableRightListener != null) {
                    Drawable drawable = getCompoundDrawables()[drawableIndex];
                    if (drawable != null && event.getX() >= (getWidth() - drawable.getBounds().width())) {
                        drawableRightListener.onDrawableRightClick(this);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setDrawableRightListener(OnDrawableRightClickListener listener) {
        this.drawableRightListener = listener;
    }

    public interface OnDrawableRightClickListener {
        void onDrawableRightClick(View view);
    }
}
