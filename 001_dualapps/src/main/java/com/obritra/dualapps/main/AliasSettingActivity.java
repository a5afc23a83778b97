/*
 * Works as a pass-through entry point: on creation it starts WelcomeActivity and finishes at once,
 * never showing any UI of its own.
 */
package com.obritra.dualapps.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AliasSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* launch WelcomeActivity directly */
        Intent launch = new Intent(this, WelcomeActivity.class);
        startActivity(launch);
        finish();
    }
}
