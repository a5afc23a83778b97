/*
 * Short-lived service that finishes profile setup. When this app is the profile owner, onCreate
 * applies the work-profile policies and user restrictions, then broadcasts a setup-complete action
 * to the system user, delivered only to receivers holding the matching permission. Otherwise it
 * logs an error. Each path ends in stopSelf, and onBind returns null.
 */
package com.obritra.dualapps.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;

import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

public class FinalizeDualAppsService extends Service {

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
        if (dpm == null) {
            Log.e("FinalizeDualAppsService", "has an error when devicePolicyManager is null");
            stopSelf();
            return;
        }
        if (dpm.isProfileOwnerApp(getPackageName())) {
            Utility.enforceWorkProfilePolicies(this);
            Utility.enforceUserRestrictions(this);
            Intent broadcast = new Intent();
            broadcast.setAction("com.obritra.dualapps.ACTION_COMPLETE_SETUP_PROFILE");
            getApplicationContext().sendBroadcastAsUser(
                    broadcast, UserHandle.SYSTEM,
                    "com.obritra.dualapps.permission.RECEIVE_COMPLETE_SETUP_PROFILE_EVENT");
        } else {
            Log.e("FinalizeDualAppsService", "has an error when app is not profile owner dual app");
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
