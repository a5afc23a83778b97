package com.obritra.dualapps.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.List;

/**
 * Helpers shared by the screens and services: profile policies, cross-profile forwarding, and
 * bitmap and file utilities.
 */
public class Utility {
    private static final String TAG = "Utility";
    public static final String DUAL_APPS_PROFILE_NAME = "DUAL_APPS";

    /**
     * Points the intent at the system's cross-profile forwarder, so that starting it reaches the
     * matching activity on the other side of the profile group.
     *
     * @throws IllegalStateException when no forwarder answers the intent
     */
    public static void transferIntentToProfile(Context context, Intent intent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            if (info.isCrossProfileIntentForwarderActivity()) {
                intent.setComponent(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name));
                return;
            }
        }
        throw new IllegalStateException("No cross-profile forwarder for " + intent.getAction());
    }

    /**
     * The enabled or not managed profile named "DUAL_APPS" in this user's profile group, or null.
     */
    public static UserHandle getDualAppUser(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        List<UserInfo> profiles = userManager.getProfiles(UserHandle.USER_SYSTEM);
        if (profiles != null) {
            for (UserInfo info : profiles) {
                if (info.isManagedProfile() && DUAL_APPS_PROFILE_NAME.equals(info.name)) {
                    return info.getUserHandle();
                }
            }
        }
        return null;
    }
}
