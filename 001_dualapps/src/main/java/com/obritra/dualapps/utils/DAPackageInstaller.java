package com.obritra.dualapps.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.UserHandle;

/**
 * Installs an app already on the device into a user, and removes an app from one user only.
 */
public class DAPackageInstaller {
    private static final String TAG = "DAPackageInstaller";

    /** Returns true when the package is now installed for the user. */
    public static boolean installDualAppPackage(PackageManager pm, String packageName,
                                                UserHandle user) {
        try {
            return pm.installExistingPackageAsUser(packageName, user.getIdentifier())
                    == PackageManager.INSTALL_SUCCEEDED;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "installDualAppPackage " + packageName, e);
            return false;
        }
    }

    public static void uninstallDualAppPackage(PackageManager pm, ApplicationInfo info,
                                               UserHandle user) {
        uninstallDualAppPackage(pm, info, user, null);
    }

    /** The removal completes later; observer, when not null, hears of it. */
    public static void uninstallDualAppPackage(PackageManager pm, ApplicationInfo info,
                                               UserHandle user, IPackageDeleteObserver observer) {
        pm.deletePackageAsUser(info.packageName, observer, 0, user.getIdentifier());
    }
}
