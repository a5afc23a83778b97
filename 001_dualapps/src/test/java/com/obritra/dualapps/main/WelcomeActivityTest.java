/*
 * Tests the main screen that lists supported apps and their clones in the profile. Each test
 * builds the device state through the Hosts helpers before creating WelcomeActivity, then calls
 * idle so that background loading and cloning finish before the lists are read. Helper methods
 * read package names from the list adapters and find rows by their "App <package>" label, so the
 * tests act through switches, long-press popups and menu items as a user would. One test goes
 * through profile creation end to end, switching the process uid to the profile while the admin
 * broadcast is handled.
 */
package com.obritra.dualapps.main;

import static com.obritra.dualapps.Hosts.addDualProfile;
import static com.obritra.dualapps.Hosts.app;
import static com.obritra.dualapps.Hosts.idle;
import static com.obritra.dualapps.Hosts.inProfile;
import static com.obritra.dualapps.Hosts.install;
import static com.obritra.dualapps.Hosts.installInProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Switch;

import com.obritra.dualapps.Hosts;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ContactsManagerActivity;
import com.obritra.dualapps.modules.storages.activities.FilesActivity;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.services.FileDualAppsService;
import com.obritra.dualapps.services.FinalizeDualAppsService;
import com.obritra.dualapps.utils.ApplicationInfoWrapper;
import com.obritra.dualapps.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CrossProfileForwarder;
import stubs.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherOpensWelcome() {
        // The launcher alias only forwards: it starts WelcomeActivity and finishes.
        AliasSettingActivity alias = Robolectric.buildActivity(AliasSettingActivity.class).setup().get();
        Intent next = shadowOf(alias).getNextStartedActivity();
        assertEquals(new ComponentName(app(), WelcomeActivity.class), next.getComponent());
        assertTrue(alias.isFinishing());
    }

    @Test
    public void switchesCloneAndRemoveWhitelistedApps() throws Exception {
        addDualProfile();
        // com.example.notes is installed but expected in neither list, so only whitelisted apps
        // are shown.
        for (String pkg : new String[]{"com.whatsapp", "com.zing.zalo", "com.example.notes"}) {
            install(pkg);
        }
        installInProfile("com.whatsapp");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The lists fill only after pending work runs, so idle must come before reading them.
        idle();
        assertEquals(Arrays.asList("com.zing.zalo"), packages(activity, R.id.supported_list));
        assertEquals(Arrays.asList("com.whatsapp"), packages(activity, R.id.dual_list));

        // Turning on a supported app's switch clones it into the profile and moves it to the dual
        // list.
        switchOf(activity, R.id.supported_list, "com.zing.zalo").setChecked(true);
        idle();
        assertTrue(inProfile("com.zing.zalo"));
        assertEquals(Arrays.asList(), packages(activity, R.id.supported_list));
        // WhatsApp stays ahead of Zalo in the dual list.
        assertEquals(Arrays.asList("com.whatsapp", "com.zing.zalo"), packages(activity, R.id.dual_list));

        // Turning off a clone's switch removes it from the profile and returns it to the supported
        // list.
        switchOf(activity, R.id.dual_list, "com.whatsapp").setChecked(false);
        idle();
        assertFalse(inProfile("com.whatsapp"));
        assertEquals(Arrays.asList("com.whatsapp"), packages(activity, R.id.supported_list));
        assertEquals(Arrays.asList("com.zing.zalo"), packages(activity, R.id.dual_list));
    }

    @Test
    public void longPressOnCloneOffersAppInfoAndUninstall() throws Exception {
        addDualProfile();
        install("com.viber.voip");
        installInProfile("com.viber.voip");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();

        // Each action uses a fresh long press, because the popup is taken as the latest one shown.
        longPress(activity, "com.viber.voip").getContentView().findViewById(R.id.dualapp_info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The details screen is addressed by a "package:" URI followed by the package name.
        assertEquals("package:com.viber.voip", info.getDataString());

        longPress(activity, "com.viber.voip").getContentView().findViewById(R.id.uninstall_dualapps).performClick();
        idle();
        assertFalse(inProfile("com.viber.voip"));
        assertEquals(Arrays.asList("com.viber.voip"), packages(activity, R.id.supported_list));
    }

    /**
     * Covers first use with no profile. The screen asks the system to provision one, using this
     * app's admin component. Once the simulated system finishes, the profile is named and enabled,
     * a finalize service is started, and the installed app appears as supported. A second visit
     * does not ask again.
     */
    @Test
    public void withoutProfileProvisionsItAndRefreshesWhenSetUp() throws Exception {
        install("org.telegram.messenger");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent provision = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provision.getAction());
        ComponentName admin = new ComponentName(app(), DualAppsDeviceAdminReceiver.class);
        assertEquals(admin, provision.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        idle();
        // Without a profile nothing is listed, even though Telegram is installed.
        assertEquals(Arrays.asList(), packages(activity, R.id.supported_list));

        // The system creates the profile, unnamed and disabled, makes the app its owner and
        // tells the admin, which runs in the profile.
        UserManager um = app().getSystemService(UserManager.class);
        shadowOf(um).addProfile(0, Hosts.DUAL, "Work profile",
                ShadowUserManager.FLAG_MANAGED_PROFILE | UserInfo.FLAG_DISABLED);
        Hosts.becomeProfileOwner();
        // The uid keeps its app part and takes the profile's user part, so the broadcast is
        // handled as if inside the profile. For example, user 10 and uid 10050 give 1010050. The
        // original uid is put back afterwards so the rest of the test runs in the main user.
        int uid = Process.myUid();
        ShadowProcess.setUid(UserHandle.getUid(Hosts.DUAL, uid));
        app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin));
        idle();
        ShadowProcess.setUid(uid);
        // The admin's completion handling renames and enables the profile.
        assertEquals(Utility.DUAL_APPS_PROFILE_NAME, um.getUserInfo(Hosts.DUAL).name);
        assertTrue(um.getUserInfo(Hosts.DUAL).isEnabled());
        Intent finalize = shadowOf(app()).getNextStartedService();
        assertEquals(FinalizeDualAppsService.class.getName(), finalize.getComponent().getClassName());
        // Only onCreate runs, and that is enough for the supported list to refresh once idle runs.
        Robolectric.buildService(FinalizeDualAppsService.class, finalize).create();
        idle();
        assertEquals(Arrays.asList("org.telegram.messenger"), packages(activity, R.id.supported_list));
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the profile in place, no provisioning intent is sent.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void menuOpensAboutContactsAndDualFiles() throws Exception {
        addDualProfile();
        // Owner rights, work profile policies and a served file service are all needed before the
        // dual files action can reach the profile.
        Hosts.becomeProfileOwner();
        Utility.enforceWorkProfilePolicies(app());
        ServiceHost.serve(FileDualAppsService.class);
        // Clearing the provider's static instance makes it be built again under this test's setup
        // instead of reusing an earlier one.
        ReflectionHelpers.setStaticField(ManageDualAppsProvider.class, "sInstance", null);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_dual_contacts));
        assertEquals(ContactsManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_dual_files));
        // Opening the files screen takes a cross-profile round trip on another thread. The loop
        // polls up to 300 times with a 10 ms sleep, about 3 s in total, delivering forwarded
        // intents and idling each time. Any other started intents are taken off the queue and
        // ignored.
        String started = "";
        for (int i = 0; i < 300 && !started.equals(FilesActivity.class.getName()); i++) {
            Thread.sleep(10);
            CrossProfileForwarder.deliverPending();
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            started = next == null ? "" : next.getComponent().getClassName();
        }
        assertEquals(FilesActivity.class.getName(), started);
    }

    /**
     * Returns the package names in adapter order. Every item is assumed to be an
     * ApplicationInfoWrapper.
     */
    private static List<String> packages(WelcomeActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.add(((ApplicationInfoWrapper) list.getAdapter().getItem(i)).getPackageName());
        }
        return result;
    }

    private static Switch switchOf(WelcomeActivity activity, int listId, String pkg) {
        ShadowListView list = shadowOf((ListView) activity.findViewById(listId));
        // Populating the items creates the row views, so a row can then be found by its label
        // text.
        list.populateItems();
        return list.findItemContainingText("App " + pkg).findViewById(R.id.app_switch);
    }

    /**
     * Calls the long-click listener directly, with the row's position also used as its id, then
     * returns the popup that the long press opened.
     */
    private static android.widget.PopupWindow longPress(WelcomeActivity activity, String pkg) {
        ListView list = activity.findViewById(R.id.dual_list);
        shadowOf(list).populateItems();
        int position = shadowOf(list).findIndexOfItemContainingText("App " + pkg);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position),
                position, position);
        return shadowOf(app()).getLatestPopupWindow();
    }
}
