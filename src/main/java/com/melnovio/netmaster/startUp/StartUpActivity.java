/*
 * A trampoline activity with no layout: onCreate starts WFActivity and finishes at once, so this
 * screen never stays on the back stack.
 */
package com.melnovio.netmaster.startUp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnovio.netmaster.app.activities.WFActivity;

/**
 * The launcher (and the app shortcut's target): opens the main screen and closes itself.
 */
public class StartUpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WFActivity.class));
        finish();
    }
}
