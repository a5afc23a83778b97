/*
 * Tests the activities that move an intent from one side of the work profile to the other: browser
 * links, add-contact requests and image picks made for a camera. Before each test the app becomes
 * profile owner and the profile activity runs, so the cross-profile filters exist. Forwarded
 * intents wait in CrossProfileForwarder until deliverPending hands them on, which lets a test
 * check what crossed and then what the receiving activity started.
 */
package com.obritra.dualapps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.obritra.dualapps.Hosts;
import com.obritra.dualapps.modules.contacts.activities.FWActionAddContactActivity;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.CrossProfileForwarder;

/** Jobs 9, 10 and 11: the activities that hand an intent over to the other side. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingActivitiesTest {
    /**
     * Holds the picked image and the output file for the camera tests. JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;

    @Before
    public void setUpProfileOwner() {
        mApp = RuntimeEnvironment.getApplication();
        // Registers this app's admin receiver as profile owner, which is the role that publishes
        // cross-profile filters.
        shadowOf(mApp.getSystemService(DevicePolicyManager.class))
                .setProfileOwner(new ComponentName(mApp, DualAppsDeviceAdminReceiver.class));
        // The profile owner publishes its cross-profile filters when the profile is entered.
        Robolectric.buildActivity(ActionsProfileActivity.class, new Intent()).setup();
    }

    /**
     * Takes the next intent this activity started off its queue, or returns null if it started
     * none.
     */
    private Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void browserLinkReachesTheMainUserBrowser() {
        // The https link should pass through FWBrowserActivity, which finishes at once, and reach
        // MainBrowserActivity in the main user.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
        Activity fw = Robolectric.buildActivity(FWBrowserActivity.class, link).setup().get();
        assertTrue(fw.isFinishing());
        List<Intent> delivered = CrossProfileForwarder.deliverPending();
        assertEquals(1, delivered.size());
        assertEquals(new ComponentName(mApp, MainBrowserActivity.class), delivered.get(0).getComponent());
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(link.getData(), browser.getData());
        // Without a package the system chooses the browser, because the Chrome extra is not set
        // here.
        assertNull(browser.getPackage());
    }

    @Test
    public void chromeIsChosenOnlyWhenAskedAndInstalled() {
        // The Chrome extra is set both times; only whether Chrome is installed differs between the
        // two runs.
        Intent transfer = new Intent(MainBrowserActivity.ACTION_TRANSFER_BROWSER, Uri.parse("http://example.org"))
                .putExtra(FWBrowserActivity.KEY_LAUNCH_CHROME, true);
        Robolectric.buildActivity(MainBrowserActivity.class, transfer).setup();
        // Chrome is not installed yet, so the intent stays open to any browser.
        assertNull(shadowOf(mApp).getNextStartedActivity().getPackage());

        shadowOf(mApp.getPackageManager()).installPackage(packageInfo("com.android.chrome"));
        Robolectric.buildActivity(MainBrowserActivity.class, transfer).setup();
        assertEquals("com.android.chrome", shadowOf(mApp).getNextStartedActivity().getPackage());
    }

    /**
     * A bare PackageInfo that carries an ApplicationInfo with the same package name, which is what
     * installPackage needs to register the package.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void browserIgnoresOtherSchemesAndMissingData() {
        // Four intents that must be ignored: a mailto scheme, a VIEW with no data, a SEND action,
        // and a plain VIEW sent to MainBrowserActivity, which only handles the transfer action.
        Activity mail = Robolectric.buildActivity(FWBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.c"))).setup().get();
        Activity empty = Robolectric.buildActivity(FWBrowserActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        Activity send = Robolectric.buildActivity(FWBrowserActivity.class,
                new Intent(Intent.ACTION_SEND, Uri.parse("https://example.org"))).setup().get();
        Activity other = Robolectric.buildActivity(MainBrowserActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(mail.isFinishing() && empty.isFinishing() && send.isFinishing() && other.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // From inside the profile even a valid transfer must not open a browser, so the activity
        // only finishes.
        Hosts.runInProfile();
        Activity inProfile = Robolectric.buildActivity(MainBrowserActivity.class,
                new Intent(MainBrowserActivity.ACTION_TRANSFER_BROWSER, Uri.parse("https://example.org"))).setup().get();
        assertTrue(inProfile.isFinishing());
        assertNull(startedBy(inProfile));
    }

    @Test
    public void addContactIsForwardedWithNameAndPhone() {
        // A contact insert carrying name and phone extras should cross as one implicit transfer
        // intent that keeps both extras.
        Intent insert = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.dir/contact")
                .putExtra("name", "Lan").putExtra("phone", "0901");
        Robolectric.buildActivity(FWActionAddContactActivity.class, insert).setup();
        List<Intent> delivered = CrossProfileForwarder.deliverPending();
        assertEquals(1, delivered.size());
        Intent transfer = delivered.get(0);
        assertEquals("com.obritra.dualapps.TRANSFER_ADD_CONTACT", transfer.getAction());
        assertEquals("Lan", transfer.getStringExtra("name"));
        assertEquals("0901", transfer.getStringExtra("phone"));
        // No component is set, so the intent is resolved by its action on the receiving side.
        assertNull(transfer.getComponent());
    }

    @Test
    public void addContactIgnoresOtherActionsAndTypes() {
        // An EDIT action and a raw_contact type each fail one of the two checks and are dropped
        // without starting anything.
        Activity edit = Robolectric.buildActivity(FWActionAddContactActivity.class,
                new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.dir/contact")).setup().get();
        Activity raw = Robolectric.buildActivity(FWActionAddContactActivity.class,
                new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.dir/raw_contact")).setup().get();
        assertTrue(edit.isFinishing() && raw.isFinishing());
        assertNull(startedBy(edit));
        assertNull(startedBy(raw));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPickReturnsASmallBitmapAndWritesTheFullImage() throws Exception {
        File picked = mFolder.newFile("picked.png");
        // A 512 by 384 red PNG is the picked file. It is larger than 128 pixels on both sides, so
        // the small result can only pass if it has been scaled down.
        Bitmap image = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = new File(mFolder.getRoot(), "out.jpg");
        // EXTRA_OUTPUT names the file where the full image should go, as a camera caller would
        // request.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        Activity camera = Robolectric.buildActivity(CameraProxyActivity.class, pick).setup().get();
        ShadowActivity shadow = shadowOf(camera);
        // The proxy turns the pick into an open-document request for the same image type.
        ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("image/*", open.intent.getType());

        // Simulates the document picker returning the PNG's file URI.
        shadow.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap small = shadow.getResultIntent().getParcelableExtra("data");
        assertNotNull(small);
        // The "data" extra holds a thumbnail at most 128 pixels per side, while the file at
        // EXTRA_OUTPUT keeps the full 512 pixel width.
        assertTrue(small.getWidth() <= 128 && small.getHeight() <= 128);
        Bitmap full = BitmapFactory.decodeFile(output.getPath());
        assertEquals(512, full.getWidth());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraPickCancelledOrNotAPick() {
        // A VIEW intent is not a pick, so the proxy finishes without opening anything.
        Activity view = Robolectric.buildActivity(CameraProxyActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(view.isFinishing());
        assertNull(startedBy(view));

        Activity camera = Robolectric.buildActivity(CameraProxyActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup().get();
        ShadowActivity shadow = shadowOf(camera);
        // A cancelled pick with no data is passed back to the caller as RESULT_CANCELED.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }
}
