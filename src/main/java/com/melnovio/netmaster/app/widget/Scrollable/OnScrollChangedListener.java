/*
 * Single callback that ScrollableLayout.onScrollChanged invokes, passing its own scroll offsets
 * and maxScrollY.
 */
package com.melnovio.netmaster.app.widget.Scrollable;

/**
 * Told of every scroll of a ScrollableLayout: the new and previous offsets and the limit.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int t, int previousT, int maxY);
}
