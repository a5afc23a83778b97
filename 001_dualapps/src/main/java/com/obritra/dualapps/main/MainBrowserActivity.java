/*
 * Handles the transfer-browser action only when running as the system user, reopening its uri as a
 * browsable ACTION_VIEW. It pins the Chrome package when the sender's flag asks for it and the
 * package is available. Any other user or action just finishes.
 */
package com.obritra.dualapps.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import com.obritra.dualapps.utils.Log;

public class MainBrowserActivity extends Activity {

    public static final String ACTION_TRANSFER_BROWSER = "com.obritra.dualapps.TRANSFER_BROWSER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        boolean launchChrome;
        if (getUserId() == UserHandle.USER_SYSTEM &&
                ACTION_TRANSFER_BROWSER.equals(getIntent().getAction())) {
            // transfer handler
            Intent startBrowser = new Intent(Intent.ACTION_VIEW);
            startBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
            startBrowser.setData(getIntent().getData());
            launchChrome = getIntent().getBooleanExtra(
                    FWBrowserActivity.KEY_LAUNCH_CHROME, false);
            // If Chrome is requested but isPackageAvailable reports it missing, the intent stays
            // unpinned, so any browser can take it.
            if (launchChrome && getPackageManager().isPackageAvailable(
                    "com.android.chrome")) {
                startBrowser.setPackage("com.android.chrome");
            }

            try {
                startActivity(startBrowser);
            } catch (ActivityNotFoundException ex) {
                Log.e("MainBrowserActivity",
                        "tranfer intent has exception", ex);
            }
            finish();
        } else {
            finish();
        }
    }
}
