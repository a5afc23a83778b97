package com.obritra.dualapps.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.obritra.dualapps.services.FinalizeDualAppsService;

/**
 * Admin of the dual profile: finishes its set-up once provisioning is complete.
 */
public class DualAppsDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        context.startService(new Intent(context, FinalizeDualAppsService.class));
    }
}
