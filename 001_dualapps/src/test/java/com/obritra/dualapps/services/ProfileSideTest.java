/*
 * Drives the profile side of the app under Robolectric, with Hosts helpers such as runInProfile
 * and addDualProfile choosing which side the code runs as. The tests cover finishing provisioning,
 * the device admin service pruning apps and reporting installed whitelisted packages through
 * DualAppManager, and the main user reaching the storage service and a connection check across
 * profiles. setUp clears the recorded updates, so lastSync sees only those from the current test.
 * forward sends an action plus a binder callback across profiles and waits until the callback has
 * run, and the test then reads the value the callback captured.
 */
package com.obritra.dualapps.services;

import static com.obritra.dualapps.Hosts.DUAL;
import static com.obritra.dualapps.Hosts.addDualProfile;
import static com.obritra.dualapps.Hosts.app;
import static com.obritra.dualapps.Hosts.becomeProfileOwner;
import static com.obritra.dualapps.Hosts.dpm;
import static com.obritra.dualapps.Hosts.idle;
import static com.obritra.dualapps.Hosts.inProfile;
import static com.obritra.dualapps.Hosts.install;
import static com.obritra.dualapps.Hosts.installInProfile;
import static com.obritra.dualapps.Hosts.runInProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.dualapp.DualAppManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.obritra.dualapps.main.ActionsProfileActivity;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import stubs.CrossProfileForwarder;
import stubs.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileSideTest {

    @Before
    public void setUp() {
        DualAppManager.clearUpdates();
    }

    @Test
    public void finalizeProvisionAppliesPoliciesAndReportsCompletion() {
        runInProfile();
        Robolectric.buildActivity(ActionsProfileActivity.class,
                new Intent(ActionsProfileActivity.FINALIZE_PROVISION)).setup();
        idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("com.obritra.dualapps.ACTION_COMPLETE_SETUP_PROFILE",
                sent.get(sent.size() - 1).getAction());
        assertTrue(dpm().getCrossProfileIntentFilters(true).stream()
                .anyMatch(f -> f.hasAction(ActionsProfileActivity.START_FILE_DUALAPPS)));
        assertTrue(app().getSystemService(DevicePolicyManager.class).getCrossProfileCallerIdDisabled(
                new ComponentName(app(), DualAppsDeviceAdminReceiver.class)));
    }

    @Test
    public void adminServiceRemovesUnneededAppsAndSyncsTheWhitelist() throws Exception {
        runInProfile();
        for (String pkg : new String[]{"com.whatsapp", "com.android.gallery3d", "com.example.notes",
                "com.zing.zalo"}) {
            // Four packages go on the main user and three into the profile; gallery3d is also
            // listed as a disallowed system app.
            install(pkg);
        }
        installInProfile("com.whatsapp");
        installInProfile("com.android.gallery3d");
        installInProfile("com.example.notes");
        dpm().setDisallowedSystemApps(new HashSet<>(Arrays.asList("com.android.gallery3d",
                "com.android.email")));

        Robolectric.buildService(DualDeviceAdminService.class).create();
        idle();
        // The disallowed gallery3d is removed from the profile, while notes stays there even
        // though it is not whitelisted.
        assertFalse(inProfile("com.android.gallery3d"));
        assertTrue(inProfile("com.example.notes"));
        Map<String, Integer> synced = lastSync();
        int uid = app().getPackageManager().getApplicationInfo("com.whatsapp", 0).uid;
        // The reported uid is the main user's app id placed in the DUAL user's range, for example
        // DUAL 10 and uid 10123 give 1010123.
        assertEquals(Integer.valueOf(DUAL * 100000 + uid % 100000), synced.get("com.whatsapp"));
        // Only whatsapp is reported: notes is in the profile but is not whitelisted, and zalo is
        // on the main user but not yet in the profile.
        assertEquals(new TreeSet<>(Arrays.asList("com.whatsapp")), new TreeSet<>(synced.keySet()));

        installInProfile("com.zing.zalo");
        // Installing zalo in the profile and sending PACKAGE_ADDED triggers a fresh sync that now
        // includes it.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.zing.zalo")));
        idle();
        assertEquals(new TreeSet<>(Arrays.asList("com.whatsapp", "com.zing.zalo")),
                new TreeSet<>(lastSync().keySet()));
    }

    @Test
    public void mainUserReachesStorageServiceAndConnectionCheck() throws Exception {
        addDualProfile();
        becomeProfileOwner();
        Utility.enforceWorkProfilePolicies(app());
        ServiceHost.serve(FileDualAppsService.class);

        // One-element arrays let the anonymous callbacks store results, since a lambda or inner
        // class can only capture effectively final locals.
        IFileDualAppsService[] service = new IFileDualAppsService[1];
        forward(ActionsProfileActivity.START_FILE_DUALAPPS_2, new IFileDualAppsServiceCallback.Stub() {
            @Override
            public void callback(IFileDualAppsService s) {
                service[0] = s;
            }
        });
        assertNotNull(service[0]);
        service[0].ping();

        boolean[] answer = new boolean[1];
        forward(ActionsProfileActivity.ENSURE_PROFILE_CAN_CONNECT, new IActionProfileCallback.Stub() {
            @Override
            public void callback(boolean result) {
                answer[0] = result;
            }
        });
        assertTrue(answer[0]);
    }

    /**
     * Packs the callback binder under "callback" inside a Bundle extra named "extra" and starts
     * the intent with NEW_TASK, because it is started from the application context. It then lets
     * the forwarder create the target activity in this process and idles the looper so the
     * callback has fired before forward returns.
     */
    private static void forward(String action, IBinder callback) {
        Bundle extra = new Bundle();
        extra.putBinder("callback", callback);
        Intent intent = new Intent(action).putExtra("extra", extra)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utility.transferIntentToProfile(app(), intent);
        app().startActivity(intent);
        CrossProfileForwarder.deliverPending();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> lastSync() {
        List<DualAppManager.Update> updates = DualAppManager.getUpdates();
        DualAppManager.Update last = updates.get(updates.size() - 1);
        assertEquals(DUAL, last.dualAppId);
        assertEquals("renewInstalledWhitelistedPkgs", last.params.getString("command"));
        return (Map<String, Integer>) last.params.getSerializable("allInstalledWhitelistedPkgs");
    }
}
