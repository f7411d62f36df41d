/*
 * Subclasses pass their layout resource up through the constructor, and onCreate inflates it once
 * the AppCompat setup in super.onCreate has run.
 */
package com.melnovio.netmaster.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity base that takes its layout in the constructor and sets it in onCreate, so subclasses
 * can find their views right after super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    private final int layoutResId;

    /**
     * Android creates activities through a public no-argument constructor, so each subclass must
     * declare one that calls this with its layout.
     */
    public BaseActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }
}
