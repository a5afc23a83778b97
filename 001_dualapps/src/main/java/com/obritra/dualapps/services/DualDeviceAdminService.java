/*
 * Runs as this app's device-admin service in each user and prepares a secondary user's dual-apps
 * profile when it starts. In any non-system user, onCreate first applies the work-profile
 * policies. If the current user's linked managed profile named "DUAL_APPS" is also enabled, it
 * uninstalls unwanted system apps, pushes the installed whitelisted packages to the system server
 * through RefApi, and starts listening for package installs. cleanupNonRequireAppsInDualProfiles
 * takes its uninstall list from getSystemAppsToRemove. The package receiver is the only mutable
 * state: it is registered on the application context and released in onDestroy.
 */
package com.obritra.dualapps.services;

import android.app.admin.DeviceAdminService;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.receivers.PackageMonitorReceiver;
import com.obritra.dualapps.utils.DAPackageInstaller;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.RefApi;
import com.obritra.dualapps.utils.Utility;
import com.obritra.dualapps.utils.WhiteListApps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DualDeviceAdminService extends DeviceAdminService {

    private static final String TAG = "DualDeviceAdminService";

    /**
     * Receiver for ACTION_PACKAGE_ADDED; it is non-null only while registered and is reset to null
     * after unregistering, so a second unregister does nothing.
     */
    private BroadcastReceiver mPackageChangedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        int currentUserId = getUserId();
        // Policies are applied in every non-system user, whether or not the dual profile is
        // enabled; the cleanup below needs both conditions.
        if (currentUserId != UserHandle.USER_SYSTEM) {
            Utility.enforceWorkProfilePolicies(getApplicationContext());
        }
        if (isDualAppsProfileEnabled() && currentUserId != UserHandle.USER_SYSTEM) {
            Log.d(TAG, "onCreate");
            cleanupNonRequireAppsInDualProfiles();
            RefApi.addAllInstalledWhitelistedPkgsInSystemServer(
                    DualDeviceAdminService.this, getUser());
            registerPackageChangesReceiver();
        }
    }

    @Override
    public void onDestroy() {
        unregisterPackageChangesReceiver();
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void registerPackageChangesReceiver() {
        // Dropping any earlier receiver first keeps at most one registered, even if this runs
        // twice.
        unregisterPackageChangesReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, and a filter that names no
        // scheme would not match them.
        intentFilter.addDataScheme("package");
        mPackageChangedReceiver = new PackageMonitorReceiver();
        getApplicationContext().registerReceiver(mPackageChangedReceiver, intentFilter);
    }

    private void unregisterPackageChangesReceiver() {
        if (mPackageChangedReceiver != null) {
            try {
                // Must use the same application context that registered the receiver; a failure is
                // logged and the field is still cleared below.
                getApplicationContext().unregisterReceiver(mPackageChangedReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterPackageChangesReceiver has exception", e);
            }
            mPackageChangedReceiver = null;
        }
    }

    /**
     * Returns the enabled state of the first managed profile named exactly "DUAL_APPS" among the
     * current user's profiles; a null or empty list, or no such profile, gives false.
     */
    private boolean isDualAppsProfileEnabled() {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        List<UserInfo> userInfoList = userManager.getProfiles(userManager.getUserHandle());
        if (userInfoList != null && !userInfoList.isEmpty()) {
            for (UserInfo info : userInfoList) {
                if (info.isManagedProfile() && "DUAL_APPS".equals(info.name)) {
                    return info.isEnabled();
                }
            }
        }
        return false;
    }

    private void cleanupNonRequireAppsInDualProfiles() {
        List<ApplicationInfo> applicationInfoList = getSystemAppsToRemove(getUserId());
        PackageManager packageManager = getPackageManager();
        for (ApplicationInfo info : applicationInfoList) {
            // Null entries in the list are skipped rather than passed to the installer.
            if (info != null) {
                DAPackageInstaller.uninstallDualAppPackage(packageManager, info, getUser());
            }
        }
    }

    /**
     * Builds the uninstall list for userId from that user's launcher packages. Packages on the old
     * whitelist are dropped, and the rest are kept only if the policy manager lists them as
     * disallowed system apps for managed-profile provisioning. For example, launchers {A, B, C},
     * whitelist {B} and disallowed {A, B} leave A. Fixed packages looked up in the service's own
     * user are then appended. An unexpected exception is logged and ends the build, so the result
     * may be partial but is never null.
     */
    public List<ApplicationInfo> getSystemAppsToRemove(int userId) {
        List<ApplicationInfo> appsToRemove = new ArrayList<>();
        HashMap<String, ApplicationInfo> applicationInfoHashMap = new HashMap<>();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> activities = getPackageManager()
                    .queryIntentActivitiesAsUser(intent, 0, userId);
            List<String> packages = new ArrayList<>();
            if (!activities.isEmpty()) {
                for (ResolveInfo info : activities) {
                    packages.add(info.activityInfo.packageName);
                    // The map keeps one ApplicationInfo per package, so it can be looked up by
                    // name after the list has been filtered.
                    applicationInfoHashMap.put(info.activityInfo.packageName, info.activityInfo.applicationInfo);
                }
            }
            // removeAll drops every occurrence of each whitelisted name.
            packages.removeAll(Arrays.asList(WhiteListApps.DUAL_APP_WHITELIST_PACKAGES_OLD));
            ComponentName admin = new ComponentName(getApplicationContext(), DualAppsDeviceAdminReceiver.class);
            DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
            List<String> disallowedApps = new ArrayList<>(dpm.getDisallowedSystemApps(
                    admin, userId, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE));
            // Intersection: only names present in both lists survive.
            packages.retainAll(disallowedApps);
            for (String packageName : packages) {
                ApplicationInfo applicationInfo = applicationInfoHashMap.get(packageName);
                appsToRemove.add(applicationInfo);
            }
            try {
                // A package that is not installed in this user throws NameNotFoundException and is
                // simply not added.
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfoAsUser(
                        "com.obritra.android.faceid", 0, getUserId());
                appsToRemove.add(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // just ignore
            }
            // The shared providers are removed only in a non-system user for which RefApi reports
            // data sharing as supported; each is looked up on its own, so one that is missing does
            // not stop the others.
            boolean removeSharedProviders = getUserId() > UserHandle.USER_SYSTEM &&
                    RefApi.isSupportSharingData(getUserId());
            if (removeSharedProviders) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfoAsUser(
                            "com.android.providers.media", 0, getUserId());
                    appsToRemove.add(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    // just ignore
                }
            }
            if (removeSharedProviders) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfoAsUser(
                            "com.android.providers.contacts", 0, getUserId());
                    appsToRemove.add(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    // just ignore
                }
            }
            if (removeSharedProviders) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfoAsUser(
                            "com.android.providers.downloads", 0, getUserId());
                    appsToRemove.add(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    // just ignore
                }
            }
            if (removeSharedProviders) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfoAsUser(
                            "com.android.providers.downloads.ui", 0, getUserId());
                    appsToRemove.add(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    // just ignore
                }
            }
            if (removeSharedProviders) {
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfoAsUser(
                            "com.android.providers.calendar", 0, getUserId());
                    appsToRemove.add(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    // just ignore
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSystemAppsToRemove has exception", e);
        }
        return appsToRemove;
    }
}
