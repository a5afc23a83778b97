/*
 * Robolectric tests of the rules around the dual profile. They check which profile ids may share
 * data and which apps are marked for removal. They check which forwarder a cross-profile intent
 * resolves to once the policies are set, and that a UriForwardProxy survives a Parcel round trip
 * and still opens its file.
 */
package com.obritra.dualapps;

import static com.obritra.dualapps.Hosts.DUAL;
import static com.obritra.dualapps.Hosts.addDualProfile;
import static com.obritra.dualapps.Hosts.app;
import static com.obritra.dualapps.Hosts.becomeProfileOwner;
import static com.obritra.dualapps.Hosts.install;
import static com.obritra.dualapps.Hosts.installInProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.dualapp.DualAppManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;

import com.obritra.dualapps.main.ActionsProfileActivity;
import com.obritra.dualapps.main.FWBrowserActivity;
import com.obritra.dualapps.utils.RefApi;
import com.obritra.dualapps.utils.UriForwardProxy;
import com.obritra.dualapps.utils.Utility;
import com.obritra.dualapps.utils.WhiteListApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import stubs.CrossProfileForwarder;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sharingDataNeedsAProfileIdFrom200To250() {
        // Both bounds are inclusive: 199 and 251 fail, 200 and 250 pass, and a null user fails.
        assertFalse(RefApi.isSupportSharingData(199));
        assertTrue(RefApi.isSupportSharingData(200));
        assertTrue(RefApi.isSupportSharingData(250));
        assertFalse(RefApi.isSupportSharingData(251));
        assertFalse(RefApi.isSupportSharingData((UserHandle) null));
        // Cleared first so that the empty check sees only the call for user 251, which lies
        // outside the range and records no update.
        DualAppManager.clearUpdates();
        RefApi.addAllInstalledWhitelistedPkgsInSystemServer(app(), UserHandle.of(251));
        assertTrue(DualAppManager.getUpdates().isEmpty());
    }

    @Test
    public void packagesToRemoveSpareTheAllowList() throws Exception {
        addDualProfile();
        // Each package goes on the device and into the profile. notes is expected on the removal
        // lists, and the other two are spared.
        for (String pkg : new String[]{"com.whatsapp", "com.android.settings", "com.example.notes"}) {
            install(pkg);
            installInProfile(pkg);
        }
        List<String> device = WhiteListApps.getAllPackagesInDeviceToRemove();
        assertTrue(device.contains("com.example.notes"));
        assertFalse(device.contains("com.whatsapp") || device.contains("com.android.settings"));

        List<String> dual = WhiteListApps.getAllPackagesInDualToRemove(UserHandle.of(DUAL)).stream()
                .map(info -> info.packageName).collect(Collectors.toList());
        // An exact match: of the three profile apps, only notes is to be removed. User 10 has no
        // profile apps, so its list is empty.
        assertEquals(List.of("com.example.notes"), dual);
        assertTrue(WhiteListApps.getAllPackagesInDualToRemove(UserHandle.of(10)).isEmpty());
    }

    @Test
    public void forwardedIntentsReachTheirSideOnlyOncePoliciesAreSet() {
        Intent browse = new Intent(FWBrowserActivity.ACTION_TRANSFER_BROWSER,
                Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_DEFAULT);
        // Before the policies are set, no filter lets the intent resolve to a forwarder, so the
        // lookup throws.
        assertThrows(IllegalStateException.class, () -> Utility.transferIntentToProfile(app(), browse));

        // Ownership comes first because enforceWorkProfilePolicies returns early for an app that
        // is not the profile owner.
        becomeProfileOwner();
        Utility.enforceWorkProfilePolicies(app());
        // Filters added with FLAG_MANAGED_CAN_ACCESS_PARENT resolve to the forwarder toward the
        // parent. Those added with FLAG_PARENT_CAN_ACCESS_MANAGED resolve to the forwarder into
        // the profile.
        assertForwarder(CrossProfileForwarder.TO_PARENT, browse);
        assertForwarder(CrossProfileForwarder.TO_PARENT, new Intent(
                "com.obritra.dualapps.TRANSFER_ADD_CONTACT").setType("vnd.android.cursor.dir/contact"));
        assertForwarder(CrossProfileForwarder.TO_PARENT, new Intent(Intent.ACTION_PICK).setType("image/*"));
        assertForwarder(CrossProfileForwarder.TO_MANAGED,
                new Intent("com.obritra.dualapps.action.START_CONTACT_DUALAPPS_PROFILE"));
        assertForwarder(CrossProfileForwarder.TO_MANAGED,
                new Intent(ActionsProfileActivity.START_FILE_DUALAPPS));
    }

    @Test
    public void uriForwardProxyOpensTheUriForTheReceiver() throws Exception {
        File file = new File(app().getCacheDir(), "shared.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Parcel parcel = Parcel.obtain();
        new UriForwardProxy(app(), Uri.fromFile(file)).writeToParcel(parcel, 0);
        // Rewound so that createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        UriForwardProxy received = UriForwardProxy.CREATOR.createFromParcel(parcel);
        // The received copy, not the original, opens the file, and it must yield the bytes written
        // above.
        ParcelFileDescriptor pfd = received.open("r");
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void assertForwarder(ComponentName forwarder, Intent intent) {
        // transferIntentToProfile sets the component on the intent itself, so the component is
        // read back from the same object.
        Utility.transferIntentToProfile(app(), intent);
        assertEquals(forwarder, intent.getComponent());
    }
}
