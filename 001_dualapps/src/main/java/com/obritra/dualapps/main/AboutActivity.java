/*
 * Shows the app's about screen: a toolbar with a back arrow, a version line, and links to the
 * terms and the privacy policy. The version line joins a label string and the installed package's
 * version name. For either link, the activity first tries to start a terms viewer activity in
 * another package with an int mode extra. Only if that start fails does it open a web page with
 * ACTION_VIEW. pageLinkClick is the shared entry point for both links and dispatches on the
 * clicked view id.
 */
package com.obritra.dualapps.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.obritra.dualapps.R;
import com.obritra.dualapps.base.BaseActivity;
import com.obritra.dualapps.utils.Log;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutApp";
    private TextView mVersionName;
    private final static String VIEW_TERMS_ACTION = "com.obritra.android.vinaccount.VIEW_TERMS";
    private final static String VIN_ACCOUNT_PACKAGE = "com.obritra.android.vinaccount";
    private final static String VIEW_TERMS_ACTIVITY = VIN_ACCOUNT_PACKAGE + ".terms.ViewTermsActivity";
    private final static String LINK_TERMS = "https://terms-gateway.example/view/policyAndTerm?tab=term";
    private final static String LINK_POLICY = "https://terms-gateway.example/view/policyAndTerm";
    private static final int MODE_TERMS_AND_CONDITIONS = 3;
    private static final int MODE_PRIVACY_POLICY = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setToolbar();
        mVersionName = findViewById(R.id.about_app_version);

        // If the version name can't be read, getApkVersionName returns an empty string, so the
        // text becomes the label followed by a single space.
        mVersionName.setText(getString(R.string.settings_version) + " " + getApkVersionName());
    }

    private void setToolbar() {
        final Toolbar tb = findViewById(R.id.toolbar);
        tb.setTitle(getString(R.string.about_dual_apps));
        tb.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        tb.setNavigationContentDescription(R.string.desc_navigate_up);
        tb.setElevation(getResources().getDimension(R.dimen.actionbar_elevation));
        // The navigation icon and the home menu item in onOptionsItemSelected both end in
        // onBackPressed.
        tb.setNavigationOnClickListener(v -> onBackPressed());

        // These flags act on whatever action bar exists before setActionBar installs the toolbar
        // below, and are skipped when there is none.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        }
        setActionBar(tb);
    }

    /**
     * Asks the package manager for this package's info. It returns an empty string when the
     * manager is null, the version name is null, the package is not found, or a
     * NullPointerException occurs. Errors are only logged.
     */
    public String getApkVersionName() {
        String versionName = "";

        try {
            PackageManager pm = this.getPackageManager();
            if (null != pm) {
                PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);

                if (null != info.versionName) {
                    versionName =  info.versionName;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager.NameNotFoundException : " + e);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException : " + e);
        }

        return versionName;
    }

    public void pageLinkClick(View v) {
        // Any id other than the two link views does nothing.
        switch (v.getId()) {
            case R.id.about_tv_term_and_condition:
                openTermAndCondition();
                break;
            case R.id.about_policy:
                openPrivacyPolicy();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the viewer in privacy-policy mode (4) and opens the policy web page only when that
     * start reports false.
     */
    void openPrivacyPolicy() {
        if (startVinAccountActivity(MODE_PRIVACY_POLICY)) {
            return;
        } else {
            startWebView(LINK_POLICY);
        }
    }

    void openTermAndCondition() {
        if (startVinAccountActivity(MODE_TERMS_AND_CONDITIONS)) {
            return;
        } else {
            startWebView(LINK_TERMS);
        }
    }

    /**
     * Builds an explicit intent for the viewer class in the other package, with the terms action
     * and the mode under the int extra "mode". NEW_TASK starts it in its own task. It returns true
     * unless ActivityNotFoundException is thrown, and false is what sends callers to the web
     * fallback.
     */
    private boolean startVinAccountActivity(int mode) {
        Intent vinTermIntent = new Intent();
        vinTermIntent.setClassName(VIN_ACCOUNT_PACKAGE, VIEW_TERMS_ACTIVITY);
        vinTermIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        vinTermIntent.setAction(VIEW_TERMS_ACTION);
        vinTermIntent.putExtra("mode", mode);

        try {
            startActivity(vinTermIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception from starting the viewer is printed and swallowed, and true is returned either
     * way; callers here ignore the value.
     */
    private boolean startWebView(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
