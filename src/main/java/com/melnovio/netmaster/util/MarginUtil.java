/*
 * Overwrites a view's top and left margins, and optionally its width and height, then reapplies
 * the layout params so the change takes effect.
 */
package com.melnovio.netmaster.util;

import android.view.View;
import android.view.ViewGroup;

public class MarginUtil {

    public static void setMargins(View v, int t, int l) {
        // The view's current layout params must be MarginLayoutParams or a subclass, or this cast
        // throws.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v
                .getLayoutParams();
        p.topMargin = t;
        p.leftMargin = l;
        v.setLayoutParams(p);
    }

    // 设置大小和外边距
    public static void setMarginsAndSize(View v, int t, int l, int w, int h) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v
                .getLayoutParams();
        p.topMargin = t;
        p.leftMargin = l;
        p.width = w;
        p.height = h;
        v.setLayoutParams(p);
    }
}
