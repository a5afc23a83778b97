package com.obritra.dualapps.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.obritra.dualapps.services.FinalizeDualAppsService;
import com.obritra.dualapps.utils.Utility;

/**
 * Admin of the dual profile: finishes its set-up once provisioning is complete.
 */
public class DualAppsDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // The profile is found by its name, and its upkeep runs only once it is enabled.
        DevicePolicyManager dpm = getManager(context);
        dpm.setProfileName(getWho(context), Utility.DUAL_APPS_PROFILE_NAME);
        dpm.setProfileEnabled(getWho(context));
        context.startService(new Intent(context, FinalizeDualAppsService.class));
    }
}
