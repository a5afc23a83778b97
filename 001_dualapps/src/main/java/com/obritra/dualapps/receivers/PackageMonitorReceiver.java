package com.obritra.dualapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obritra.dualapps.utils.RefApi;

/**
 * Syncs the installed whitelisted apps of this user with the system when a package is added.
 */
public class PackageMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            RefApi.addAllInstalledWhitelistedPkgsInSystemServer(context, context.getUser());
        }
    }
}
