/*
 * Lists every whitelisted package in one of two lists: apps already cloned into the dual profile,
 * and apps installed only for the current user that could be cloned. refresh rebuilds both lists
 * and pushes them into the view model, whose LiveData observers fill the adapters and show or hide
 * the section titles. Refresh runs after a setup-complete broadcast, after an install request, and
 * after a removal finishes. When there is no profile user at creation, managed-profile
 * provisioning is launched. A long press on a cloned app opens a context menu whose callbacks come
 * back to this activity.
 */
package com.obritra.dualapps.main;

import android.app.admin.DevicePolicyManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.base.BaseFragmentActivity;
import com.obritra.dualapps.compat.LauncherAppsCompat;
import com.obritra.dualapps.modules.contacts.activities.ContactsManagerActivity;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.ui.DAContextMenu;
import com.obritra.dualapps.ui.adapter.DualAppListAdapter;
import com.obritra.dualapps.ui.adapter.MainProfileAppListAdapter;
import com.obritra.dualapps.utils.ApplicationInfoWrapper;
import com.obritra.dualapps.utils.DAPackageInstaller;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;
import com.obritra.dualapps.utils.WhiteListApps;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the whitelisted apps that can be cloned into the dual profile, and the clones.
 * Starts the profile's provisioning when there is no profile yet.
 */
public class WelcomeActivity extends BaseFragmentActivity
        implements DAContextMenu.ContextMenuItemListener {
    private static final String TAG = "WelcomeActivity";
    public static final String ACTION_COMPLETE_SETUP_PROFILE =
            "com.obritra.dualapps.ACTION_COMPLETE_SETUP_PROFILE";

    private WelcomeActivityViewModel mViewModel;
    private MainProfileAppListAdapter mSupportedAdapter;
    private DualAppListAdapter mDualAdapter;
    private UserHandle mDualAppUser;
    private DAContextMenu mContextMenu;

    /**
     * Fires when the profile-setup-complete action is broadcast, so the lists reload once a
     * profile exists.
     */
    private final BroadcastReceiver mSetupCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /** Refreshes the lists once a removal from the profile is done. */
    private final IPackageDeleteObserver mDeleteObserver = new IPackageDeleteObserver.Stub() {
        @Override
        public void packageDeleted(String packageName, int returnCode) {
            // The delete callback arrives off the UI thread, so refresh is posted to it. The
            // return code is not checked, so the lists reload whether or not the removal worked.
            runOnUiThread(WelcomeActivity.this::refresh);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The view model outlives configuration changes and holds the lists that the observers
        // below render.
        mViewModel = ViewModelProviders.of(this).get(WelcomeActivityViewModel.class);

        mSupportedAdapter = new MainProfileAppListAdapter(this, R.layout.supported_list_item);
        mDualAdapter = new DualAppListAdapter(this, R.layout.second_apps_list_item, mViewModel);
        ListView supportedList = findViewById(R.id.supported_list);
        ListView dualList = findViewById(R.id.dual_list);
        supportedList.setAdapter(mSupportedAdapter);
        dualList.setAdapter(mDualAdapter);
        // Only the dual list has a context menu. Its handle is kept so onDestroy can dismiss a
        // menu that is still open.
        dualList.setOnItemLongClickListener((parent, view, position, id) -> {
            mContextMenu = DAContextMenu.show(this, view, this, mDualAdapter.getItem(position));
            return true;
        });

        // The title is hidden when the list is null or empty, so an empty section shows neither a
        // header nor rows.
        mViewModel.getListSupportedApps().observe(this, list -> {
            mSupportedAdapter.setData(list);
            showTitle(R.id.supported_title, list);
        });
        mViewModel.getListInstalledApps().observe(this, list -> {
            mDualAdapter.setData(list);
            showTitle(R.id.dual_title, list);
        });

        registerReceiver(mSetupCompleteReceiver, new IntentFilter(ACTION_COMPLETE_SETUP_PROFILE),
                RECEIVER_EXPORTED);
        // refresh must run first because it sets mDualAppUser. A null value means no profile
        // exists, so this onCreate starts provisioning.
        refresh();
        if (mDualAppUser == null) {
            startProvisioning();
        }
    }

    private void showTitle(int titleId, List<ApplicationInfoWrapper> list) {
        findViewById(titleId).setVisibility(
                list == null || list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Reloads both lists from the main user's and the profile's installed apps. */
    private void refresh() {
        // With no profile user, the loop below is skipped and both lists are published empty.
        mDualAppUser = Utility.getDualAppUser(this);
        mDualAdapter.setDualAppUser(mDualAppUser);
        List<ApplicationInfoWrapper> supported = new ArrayList<>();
        List<ApplicationInfoWrapper> installed = new ArrayList<>();
        if (mDualAppUser != null) {
            LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(this);
            // Each whitelisted package lands in one list at most. It goes to installed if the
            // profile has it; otherwise it goes to supported if this user has it; if neither user
            // has it, it is skipped. For example, a package present for both users shows only as
            // installed.
            for (String pkg : WhiteListApps.DUAL_APP_WHITELIST_PACKAGES) {
                ApplicationInfo info = launcherApps.getApplicationInfo(pkg, 0, mDualAppUser);
                List<ApplicationInfoWrapper> target = installed;
                if (info == null) {
                    // getUser() is the user this activity runs as, that is, the main side.
                    info = launcherApps.getApplicationInfo(pkg, 0, getUser());
                    target = supported;
                }
                if (info != null) {
                    ApplicationInfoWrapper app = new ApplicationInfoWrapper(info);
                    app.loadLabel(getPackageManager());
                    target.add(app);
                }
            }
        }
        // Both lists are always pushed, even when empty, so stale rows disappear after a removal.
        mViewModel.updateSupportedApps(supported);
        mViewModel.updateInstalledApps(installed);
    }

    private void startProvisioning() {
        // The intent names the admin receiver that the new profile will run. If no provisioning
        // activity exists, the error is only logged and the screen stays empty.
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                new ComponentName(this, DualAppsDeviceAdminReceiver.class));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startProvisioning", e);
        }
    }

    /** Installs the main user's copy of the app into the profile. */
    public void handleInstall(ApplicationInfoWrapper app) {
        // The install call is skipped without a profile, but refresh still runs so the lists match
        // the current state.
        if (mDualAppUser != null) {
            DAPackageInstaller.installDualAppPackage(getPackageManager(), app.getPackageName(),
                    mDualAppUser);
        }
        refresh();
    }

    /** Removes the app from the profile; the lists refresh when the removal is done. */
    public void uninstallSecondApp(ApplicationInfoWrapper app) {
        if (mDualAppUser != null) {
            // Nothing refreshes here. mDeleteObserver triggers the refresh once the removal
            // finishes.
            DAPackageInstaller.uninstallDualAppPackage(getPackageManager(), app.getInfo(),
                    mDualAppUser, mDeleteObserver);
        }
    }

    @Override
    public void uninstallDualApp(ApplicationInfoWrapper appInfoWrap) {
        uninstallSecondApp(appInfoWrap);
    }

    @Override
    public void openAppInfo(ApplicationInfoWrapper appInfoWrap) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", appInfoWrap.getPackageName(), null));
        // Started as the profile user, so the settings page shows the cloned copy rather than the
        // main one.
        startActivityAsUser(intent, mDualAppUser);
    }

    @Override
    public void onDismissContextMenu() {
        // Cleared so onDestroy does not dismiss a menu that has already closed.
        mContextMenu = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.welcome_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_dual_contacts:
                startActivity(new Intent(this, ContactsManagerActivity.class));
                return true;
            case R.id.menu_dual_files:
                // Opens the file manager with the shared roots cache and a fresh navigation state.
                ManageDualAppsProvider.getInstance().startManageDualFiles(this,
                        DualAppsApplication.getProvidersCache(this), new State());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the open menu before destroy keeps it from outliving its window. The receiver
        // registered in onCreate is unregistered here to balance it.
        if (mContextMenu != null) {
            mContextMenu.dismiss();
        }
        unregisterReceiver(mSetupCompleteReceiver);
        mSupportedAdapter.onDestroy();
        mDualAdapter.onDestroy();
        super.onDestroy();
    }
}
