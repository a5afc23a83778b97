/*
 * Prepares the Robolectric device for the tests: apps installed for the main user or copied into
 * the dual profile, the profile entry itself, and this app as the profile's owner. runInProfile
 * chains these steps and then makes the process appear to run as the profile user. idle and
 * waitUntil drain main-looper work between steps.
 */
package com.obritra.dualapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.ShadowProfileDevicePolicyManager;

/** Sets up the host as a test needs it: apps, the dual profile, its owner. */
public final class Hosts {
    /**
     * User id of the dual profile. RulesTest shows that 200 lies in the range 200 to 250 where
     * data sharing applies.
     */
    public static final int DUAL = 200;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work of other threads), or fails. */
    public static void waitUntil(BooleanSupplier condition) {
        // Ten-second deadline, polled every 10 ms. The assert runs only after a failed check, so a
        // condition that holds on the last pass still succeeds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs an app with a launcher activity on the device (for the main user). */
    public static void install(String pkg) {
        install(pkg, "App " + pkg);
    }

    public static void install(String pkg, String label) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Reuses the activity if it is already present, so installing the same package a second
        // time only replaces its label.
        ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    public static void installInProfile(String pkg) throws PackageManager.NameNotFoundException {
        app().getPackageManager().installExistingPackageAsUser(pkg, DUAL);
    }

    public static boolean inProfile(String pkg) {
        return app().getPackageManager().getInstalledPackagesAsUser(0, DUAL).stream()
                .anyMatch(p -> p.packageName.equals(pkg));
    }

    /** The managed profile "DUAL_APPS" of user 0, once set up. */
    public static void addDualProfile() {
        ShadowUserManager um = shadowOf(app().getSystemService(UserManager.class));
        // Added under both user 0 and user 200, so getProfiles of either user lists the profile.
        // Utility.getDualAppUser looks it up from user 0 by this name and the managed flag.
        um.addProfile(0, DUAL, "DUAL_APPS", ShadowUserManager.FLAG_MANAGED_PROFILE);
        um.addProfile(DUAL, DUAL, "DUAL_APPS", ShadowUserManager.FLAG_MANAGED_PROFILE);
    }

    public static ShadowProfileDevicePolicyManager dpm() {
        return Shadow.extract(app().getSystemService(DevicePolicyManager.class));
    }

    public static void becomeProfileOwner() {
        dpm().setProfileOwner(new ComponentName(app(), DualAppsDeviceAdminReceiver.class));
    }

    /** Runs this process as the dual profile's user, owned by this app. */
    public static void runInProfile() {
        addDualProfile();
        becomeProfileOwner();
        // The uid of this app in user 200: with an app uid of 10123 it is 200 * 100000 + 10123 =
        // 20010123.
        ShadowProcess.setUid(UserHandle.getUid(DUAL, Process.myUid()));
        // The base context keeps its user in mUser, so getUser on the app context now returns the
        // profile.
        ReflectionHelpers.setField(app().getBaseContext(), "mUser", UserHandle.of(DUAL));
    }
}
