/*
 * A headless activity that acts on its intent's action and then finishes. On the
 * finalize-provision action, it applies profile policies and user restrictions if this app is
 * profile owner, then broadcasts a setup-complete event to the system user. On any other action, a
 * profile owner first re-applies a sequence of cross-profile and restriction policies. The
 * start-file and ensure-connect actions then reply to the caller through a callback binder carried
 * in the bundle extra "extra". The file path binds the file service through the application object
 * and finishes only once the connection arrives.
 */
package com.obritra.dualapps.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.services.IActionProfileCallback;
import com.obritra.dualapps.services.IFileDualAppsService;
import com.obritra.dualapps.services.IFileDualAppsServiceCallback;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

public class ActionsProfileActivity extends Activity {

    private static final String TAG = "ActionsProfileActivity";

    private DevicePolicyManager mPolicyManager;
    private boolean mIsProfileOwner;

    public static final String FINALIZE_PROVISION = "com.obritra.dualapps.action.FINALIZE_PROVISION_DUAL_APP";

    public static final String TRANSFER_OPEN_DOCUMENTS = "com.obritra.dualapps.action.TRANSFER_OPEN_DOCUMENTS";

    public static final String START_FILE_DUALAPPS = "com.obritra.dualapps.action.START_FILE_DUAL_APPS";

    public static final String START_FILE_DUALAPPS_2 = "com.obritra.dualapps.action.START_FILE_DUAL_APPS_2";

    public static final String ENSURE_PROFILE_CAN_CONNECT = "com.obritra.dualapps.action.ENSURE_PROFILE_CAN_CONNECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mPolicyManager = getSystemService(DevicePolicyManager.class);
        // Profile ownership gates every policy call below; without it they are skipped and only
        // the action handling runs.
        mIsProfileOwner = mPolicyManager.isProfileOwnerApp(getPackageName());

        // Finalize returns early, so none of the action dispatch below runs for it.
        if (FINALIZE_PROVISION.equals(intent.getAction())) {
            if (mIsProfileOwner) {
                Utility.enforceWorkProfilePolicies(this);
                Utility.enforceUserRestrictions(this);
            }
            actionFinalizeProvision();
            return;
        } else {
            if (mIsProfileOwner) {
                // All these calls share one try, so an exception in any of them skips the rest of
                // the sequence; it is only logged, and dispatch below still runs.
                try {
                    ComponentName admin = new ComponentName(
                            getApplicationContext(), DualAppsDeviceAdminReceiver.class);
                    Utility.enforceDebuggingUserRestriction(mPolicyManager, admin);
                    Utility.enforceCrossCameraCaptureImage(mPolicyManager, admin);
                    Utility.enforceCrossLauncher(mPolicyManager, admin);
                    Utility.enforceDisableCrossContactSearchAndCallerId(mPolicyManager, admin);
                    Utility.enforceCrossActionPickFile(mPolicyManager, admin);
                    Utility.setBrowsersState(this, true);
                    Utility.enforceCrossBrowser(mPolicyManager, admin);
                    Utility.enforceCrossEnsureAction(mPolicyManager, admin);
                    Utility.enforceCrossAddContact(mPolicyManager, admin);
                    Utility.enforceContactPicker(mPolicyManager, admin);
                    Utility.setContactFeatureState(this, true);
                    Utility.enforceCrossStartFiles(mPolicyManager, admin);
                } catch (Exception ex) {
                    Log.e(TAG, "has exception when restrict debugging:", ex);
                }
            }
        }

        // Both start-file actions share one handler.
        if (START_FILE_DUALAPPS.equals(intent.getAction())
                || START_FILE_DUALAPPS_2.equals(intent.getAction())) {
            actionStartFileDualApps(intent);
        } else if (ENSURE_PROFILE_CAN_CONNECT.equals(intent.getAction())) {
            actionEnsureProfileCanConnect();
        }
    }

    @SuppressLint("MissingPermission")
    private void actionFinalizeProvision() {
        Intent intent = new Intent();
        intent.setAction("com.obritra.dualapps.ACTION_COMPLETE_SETUP_PROFILE");
        // Sent to the system user, so only receivers there holding the named permission get the
        // setup-complete broadcast; the activity then finishes without setting a result.
        getApplicationContext().sendBroadcastAsUser(intent, UserHandle.SYSTEM,
                "com.obritra.dualapps.permission.RECEIVE_COMPLETE_SETUP_PROFILE_EVENT");
        finish();
    }

    private void actionStartFileDualApps(Intent intent) {
        // A null intent, or a missing or false "extra_trigger_dualapp" flag, binds the file
        // service; a true flag only confirms the connection to the caller.
        if (intent == null || !intent.getBooleanExtra(
                "extra_trigger_dualapp", false)) {
            doStartFileDualApps();
        } else {
            actionEnsureProfileCanConnect();
        }
    }

    /**
     * Reads the binder under "callback" from the "extra" bundle and reports true to it. The bundle
     * must be present, since it is used without a null check. A RemoteException is ignored, and
     * the activity still returns RESULT_OK and finishes.
     */
    private void actionEnsureProfileCanConnect() {
        Bundle args = getIntent().getBundleExtra("extra");
        IActionProfileCallback callback = IActionProfileCallback.Stub.asInterface(
                args.getBinder("callback"));
        try {
            callback.callback(true);
        } catch (RemoteException e) {
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The activity stays open until onServiceConnected hands the service interface to the caller's
     * callback and finishes. If the connection never arrives, nothing here finishes it.
     */
    private void doStartFileDualApps() {
        DualAppsApplication app = (DualAppsApplication) getApplication();
        app.bindFileDualAppsService(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IFileDualAppsService ifaces = IFileDualAppsService.Stub.asInterface(service);
                Bundle args = getIntent().getBundleExtra("extra");
                IFileDualAppsServiceCallback callback = IFileDualAppsServiceCallback.Stub
                        .asInterface(args.getBinder("callback"));
                try {
                    callback.callback(ifaces);
                } catch (RemoteException e) {
                }
                finish();
            }

            // Disconnects are ignored.
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        });
    }
}
