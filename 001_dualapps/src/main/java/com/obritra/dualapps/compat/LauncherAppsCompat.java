package com.obritra.dualapps.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

/**
 * Looks up the apps of a user of this profile group.
 */
public class LauncherAppsCompat {
    private static LauncherAppsCompat sInstance;

    private final Context mContext;

    private LauncherAppsCompat(Context context) {
        mContext = context;
    }

    /** One instance per application. */
    public static synchronized LauncherAppsCompat getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new LauncherAppsCompat(app);
        }
        return sInstance;
    }

    /**
     * The app as installed for the user, or null when it is not installed there.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags, UserHandle user) {
        try {
            return mContext.getPackageManager().getApplicationInfoAsUser(packageName, flags,
                    user.getIdentifier());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
