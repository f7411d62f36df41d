/*
 * A ViewPager subclass with no behaviour of its own; both constructors pass straight through, and
 * layout inflation uses the two-argument one.
 */
package com.melnovio.netmaster.app.widget.tabview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's page container (R.id.info_flow_pager).
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
