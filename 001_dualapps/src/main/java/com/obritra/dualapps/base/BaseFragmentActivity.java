package com.obritra.dualapps.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
