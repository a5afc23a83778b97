package com.obritra.dualapps.base;

import android.app.Activity;

/**
 * Base of the app's framework activities.
 */
public class BaseActivity extends Activity {
}
