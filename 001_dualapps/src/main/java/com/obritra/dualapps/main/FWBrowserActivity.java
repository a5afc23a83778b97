/*
 * Forwards web links across users. It accepts only ACTION_VIEW intents whose data scheme contains
 * "http" and rewraps the uri in the transfer-browser action with a launch-Chrome flag. That intent
 * is either handed over to the other profile or started directly as the system user. Every path
 * finishes the activity without setting a result.
 */
package com.obritra.dualapps.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;

import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.RefApi;
import com.obritra.dualapps.utils.Utility;

public class FWBrowserActivity extends Activity {
    public static final String ACTION_TRANSFER_BROWSER = "com.obritra.dualapps.TRANSFER_BROWSER";
    public static final String KEY_LAUNCH_CHROME = "launch_chrome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            finish();
            return;
        }
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        if (!TextUtils.isEmpty(getIntent().getData().getScheme())
                && getIntent().getData().getScheme().contains("http")) {
            boolean launchChrome = false;
            // The flag is true only when the incoming intent was explicitly addressed to this
            // app's own package; the receiving side uses it to prefer Chrome.
            if (getIntent().getPackage() != null
                    && getIntent().getPackage().equals(getPackageName())) {
                launchChrome = true;
            }
            try {
                Intent startBrowser = new Intent(ACTION_TRANSFER_BROWSER);
                startBrowser.addCategory(Intent.CATEGORY_DEFAULT);
                startBrowser.setData(getIntent().getData());
                startBrowser.putExtra(KEY_LAUNCH_CHROME, launchChrome);
                // RefApi.isSupportSharingData for this user id picks the route. When false, the
                // intent is transferred with Utility.transferIntentToProfile and then started.
                // When true, it is started as the system user.
                if (!RefApi.isSupportSharingData(getUserId())) {
                    // hand the intent over to the other profile before starting it
                    Utility.transferIntentToProfile(this, startBrowser);
                    startActivity(startBrowser);
                } else {
                    startActivityAsUser(startBrowser, UserHandle.SYSTEM);
                }
            } catch (Exception ex) {
                Log.e("FWBrowserActivity", "has exception", ex);
            }
            finish();
        } else {
            finish();
        }
    }
}
