/*
 * Detects at runtime whether the platform has a dual app framework class and calls it through
 * reflection. A dual app user counts as sharing data only when its id lies in the 200 to 250 range
 * and the framework class was found. For such a user, addAllInstalledWhitelistedPkgsInSystemServer
 * collects the whitelisted packages present in that user and maps each to its uid there. It then
 * passes the map to the framework's updateDualAppData inside a command bundle.
 */
package com.obritra.dualapps.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.compat.LauncherAppsCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RefApi {

    public static final String TAG = "RefApi";
    public static final int MIN_DUAL_ID_FOR_SHARING = 200;
    public static final int MAX_DUAL_ID_FOR_SHARING = 250;
    /**
     * Computed once when the class is first loaded, so every check in this class reuses one lookup
     * result.
     */
    public static final boolean FLAG_DUALAPP_FW = hasDualAppFW();

    private static Class getDualAppManagerClass() {
        try {
            return Class.forName("android.app.dualapp.DualAppManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // Callers treat null as meaning the framework is absent; the stack trace is printed
            // each time the lookup fails.
            return null;
        }
    }

    public static boolean isSupportSharingData(UserHandle user) {
        if (user == null) return false;
        return isSupportSharingData(user.getIdentifier());
    }

    public static boolean isSupportSharingData(int userId) {
        Log.i(TAG, "isSupportSharingData " + userId);
        // Both the id range and the framework must hold; for example, id 210 without the framework
        // class yields false.
        return isDualAppIdSupportSharingData(userId) && FLAG_DUALAPP_FW;
    }

    private static boolean hasDualAppFW() {
        return getDualAppManagerClass() != null;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private static void updateDualAppData(Context ctx, int dualAppId, Bundle params) {
        try {
            Class cls = getDualAppManagerClass();
            // Looks up a static method by its exact parameter types, and invoke passes null as the
            // receiver. If the class is missing, the failure surfaces here and is logged by the
            // catch below rather than thrown.
            Method method = cls.getDeclaredMethod("updateDualAppData", Context.class, int.class, Bundle.class);
            method.setAccessible(true);
            method.invoke(null, ctx, dualAppId, params);
        } catch (Exception e) {
            Log.e(TAG, "updateDualAppData", e);
        }
    }

    public static void addAllInstalledWhitelistedPkgsInSystemServer(Context ctx, UserHandle user) {
        // Returns without any side effect for a null user, an id outside 200 to 250, or an absent
        // framework.
        if (user == null || user.getIdentifier() < MIN_DUAL_ID_FOR_SHARING || user.getIdentifier() > MAX_DUAL_ID_FOR_SHARING
                || !FLAG_DUALAPP_FW) return;

        Bundle params = new Bundle();
        List<String> installedPkgs = getAllInstalledWhitelistedPackages(user);
        int dualAppId = user.getIdentifier();
        if (installedPkgs != null) {
            final HashMap<String, Integer> pkgs = new HashMap<>();
            for (final String pkg : installedPkgs) {
                try {
                    ApplicationInfo info = LauncherAppsCompat.getInstance(DualAppsApplication.self())
                            .getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS, user);
                    // Packages whose lookup returns null or throws are left out of the map rather
                    // than aborting the whole update.
                    if (info != null)
                        pkgs.put(pkg, getUid(dualAppId, info.uid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The bundle carries the action name and the package to uid map, and the map is sent
            // even when empty.
            params.putString("command", "renewInstalledWhitelistedPkgs");
            params.putSerializable("allInstalledWhitelistedPkgs", pkgs);
            updateDualAppData(ctx, dualAppId, params);
        }
    }

    private static List<String> getAllInstalledWhitelistedPackages(UserHandle user) {
        final PackageManager packageManager = DualAppsApplication.self().getPackageManager();
        final List<String> installedPkgs = new ArrayList<>();
        final String[] whiteListedPkgs = WhiteListApps.DUAL_APP_WHITELIST_PACKAGES_OLD;
        for (final String pkg : whiteListedPkgs) {
            final ApplicationInfoWrapper appInfo = getAppInfoViaPackageName(packageManager, pkg, user);
            if (appInfo != null) {
                final ApplicationInfo info = appInfo.getInfo();
                final boolean isSysApp = ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                final boolean isInstalled = ((info.flags & ApplicationInfo.FLAG_INSTALLED) != 0);
                final boolean isLaunchableApp = packageManager.getLaunchIntentForPackage(info.packageName) != null;

                // Keeps a package unless it is a system or not-installed app with no launch
                // intent; a system app that has a launch intent is kept, and one without is
                // skipped.
                if ((isSysApp || !isInstalled) && !isLaunchableApp)
                    continue;
                installedPkgs.add(pkg);
            }
        }
        if (!installedPkgs.isEmpty())
            Collections.sort(installedPkgs, (lhs, rhs) -> lhs.compareTo(rhs));
        return installedPkgs;
    }

    private static ApplicationInfoWrapper getAppInfoViaPackageName(PackageManager packageManager, String pkg, UserHandle userHandle) {
        if (userHandle == null) {
            Log.e(TAG, "getAppInfoViaPackageName: dual app user is null");
            return null;
        }

        // Packages hidden in that user are treated as absent.
        if (packageManager.getApplicationHiddenSettingAsUser(pkg, userHandle)) return null;
        ApplicationInfo appInfo = LauncherAppsCompat.getInstance(DualAppsApplication.self())
                .getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS, userHandle);
        if (appInfo == null) {
            return null;
        }
        ApplicationInfoWrapper appInfoWrapper = new ApplicationInfoWrapper(appInfo);
        appInfoWrapper.loadLabel(packageManager);

        return appInfoWrapper;
    }

    // Builds the uid of the app id inside the given dual app user
    private static final int getUid(int dualAppId, int uid) {
        // PER_USER_RANGE is 100000, so app uid 1010123 (user 10, app id 10123) with dual id 200
        // gives 200 * 100000 + 10123 = 20010123.
        return dualAppId * UserHandle.PER_USER_RANGE + uid % UserHandle.PER_USER_RANGE;
    }

    private static boolean isDualAppIdSupportSharingData(int userId) {
        return userId >= MIN_DUAL_ID_FOR_SHARING && userId <= MAX_DUAL_ID_FOR_SHARING;
    }
}
