/*
 * Relays the contact service from the profile in which this app is the profile owner back to
 * whoever launched it. When started with the start action, it binds the contact service through
 * the application object. It then wraps the Binder stored under "callback" in the intent's "extra"
 * bundle as a callback and passes it the service interface. After that it finishes, so it exists
 * only for the length of one bind.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.modules.contacts.IContactDualAppService;
import com.obritra.dualapps.modules.contacts.IContactDualAppsServiceCallback;

public class ActionsContactsProfileActivity extends Activity {
    private static final String TAG = "ActionsContactsProfileActivity";

    public static final String START_CONTACT_DUALAPPS_PROFILE = "com.obritra.dualapps.action.START_CONTACT_DUALAPPS_PROFILE";

    private boolean mIsProfileOwner;
    private DevicePolicyManager mPolicyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPolicyManager = getSystemService(DevicePolicyManager.class);
        // Any instance where this package is not the profile owner closes immediately, so the
        // relay only works on the profile side.
        mIsProfileOwner = mPolicyManager.isProfileOwnerApp(getPackageName());
        if (!mIsProfileOwner) {
            finish();
            return;
        }
        final String action = intent.getAction();
        // Intents with any other action leave the activity open without binding; only the start
        // action reaches the service.
        if (START_CONTACT_DUALAPPS_PROFILE.equals(action)) {
            actionStartContactsDualApps();
        }
    }

    private void actionStartContactsDualApps() {
        doStartContactDualApps();
    }

    private void doStartContactDualApps() {
        ((DualAppsApplication) getApplication()).bindContactDualAppsService(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IContactDualAppService serviceInterface = IContactDualAppService.Stub.asInterface(service);

                // The bundle and Binder are the ones doBindService in BaseContactActivity puts
                // under "extra" and "callback", so other launchers must supply the same keys.
                IContactDualAppsServiceCallback callback = IContactDualAppsServiceCallback.Stub.asInterface(getIntent().getBundleExtra("extra").getBinder("callback"));
                try {
                    callback.callback(serviceInterface);
                } catch (RemoteException e) {
                }
                // Finishing here, after the handover, keeps the activity from lingering once the
                // caller holds the service.
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }
}
