/*
 * Tests ManageDualAppsProvider, the singleton that finds the dual root and launches FilesActivity
 * on it. startManageDualFiles returns false while the roots load, then starts FilesActivity
 * through the latest caller with a State rooted at the dual root. While no dual root appears, it
 * refreshes the ProvidersCache up to five times and then stops. startMainFiles starts
 * FilesActivity for result to pick a file. The share-folder getters build document stacks for the
 * dual and the main share folder.
 */
package com.obritra.dualapps.modules.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.activities.FilesActivity;
import com.obritra.dualapps.modules.storages.base.DocumentStack;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.roots.ProvidersCache;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

import stubs.CrossProfileForwarder;

public class ManageDualAppsProviderTest extends StorageTestBase {
    /**
     * A fresh instance in each test, since StorageTestBase clears sInstance before getInstance
     * runs.
     */
    private ManageDualAppsProvider mManager;

    @Before
    public void getManager() {
        mManager = ManageDualAppsProvider.getInstance();
    }

    private Activity startLoad(ProvidersCache cache) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // False means nothing has been launched yet; the launch waits for the roots to load.
        assertFalse(mManager.startManageDualFiles(caller, cache, new State()));
        return caller;
    }

    private Intent awaitFilesActivity() {
        // Each poll delivers pending cross-profile intents so the profile side can answer the root
        // query, then looks for a FilesActivity start.
        waitUntil(() -> {
            CrossProfileForwarder.deliverPending();
            return started(FilesActivity.class) != null;
        });
        return started(FilesActivity.class);
    }

    @Test
    public void opensTheDualShareFolderAfterCreatingIt() throws Exception {
        openProfile();
        // A first caller that is gone before the roots load: the launch goes through the latest.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        mManager.startManageDualFiles(gone.get(), DualAppsApplication.getProvidersCache(mApp), new State());
        // The first caller is destroyed before the roots arrive, so the launch has to come through
        // the second caller.
        gone.destroy();
        State latest = new State();
        assertFalse(mManager.startManageDualFiles(Robolectric.buildActivity(Activity.class).setup().get(),
                DualAppsApplication.getProvidersCache(mApp), latest));
        Intent intent = awaitFilesActivity();
        // The caller's State is filled in too: its stack root becomes the dual root, as does the
        // root of the State carried in the launch intent.
        assertTrue(latest.stack.root.isDualApp());
        State state = intent.getParcelableExtra("state");
        assertTrue(state.stack.root.isDualApp());
        // The share folder exists on disk once the launch has happened.
        assertTrue(new File(mStorage, "Share folder").isDirectory());

        write("Share folder/a.txt", "shared");
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        // Opening the launched intent lists the share folder, here only a.txt, and the folder
        // title reads "Share folder".
        waitUntil(() -> names(files).equals("[a.txt]"));
        assertEquals("Share folder", text(files.getWindow().getDecorView(), R.id.tvFolder));
    }

    @Test
    public void retriesAtMostMaxTryTimesWhileTheDualRootIsMissing() throws Exception {
        // A one-element array lets the anonymous subclass count every updateAsync call, the first
        // included.
        int[] updates = {0};
        ProvidersCache cache = new ProvidersCache(mApp) {
            @Override
            public void updateAsync(boolean forceRefresh) {
                updates[0]++;
                super.updateAsync(forceRefresh);
            }
        };
        // The profile is never opened in this test, so the dual root never appears and every load
        // ends without it.
        startLoad(cache);
        waitUntil(() -> updates[0] == 5);
        // After the fifth refresh, 20 rounds of idling and 20 ms sleeps (about 400 ms) give any
        // further retry time to show; the count staying at 5 shows the cap.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(5, updates[0]);
        assertNull(mManager.getDualAppRoot());
        assertNull(started(FilesActivity.class));
    }

    @Test
    public void startMainFilesPicksAFileOfTheMainStorage() throws Exception {
        write("pick.txt", "picked");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // True means FilesActivity was started at once, and request code 7 reaches it unchanged.
        assertTrue(mManager.startMainFiles(caller, 7));
        ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertTrue(forResult.intent.getBooleanExtra(ManageDualAppsProvider.TASK_PICK_FILE, false));

        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, forResult.intent).setup().get();
        waitUntil(() -> names(files).contains("pick.txt"));
        // The picker opens on the primary root, titled "Internal storage".
        assertEquals("Internal storage", text(files.getWindow().getDecorView(), R.id.tvFolder));
        row(files, "pick.txt").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        // Tapping a file in pick mode returns its external-storage document URI, whose document id
        // "primary:pick.txt" is encoded as primary%3Apick.txt.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3Apick.txt",
                shadowOf(files).getResultIntent().getData().toString());
        assertTrue(files.isFinishing());
    }

    @Test
    public void findsBothShareFolders() throws Exception {
        openProfile();
        // The profile's storage is /storage/emulated/<its user id>; nothing is written there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/200"));
        loadRoots();
        startLoad(DualAppsApplication.getProvidersCache(mApp));
        waitUntil(() -> mManager.getDualAppRoot() != null);
        // The dual share folder path is the profile storage directory plus "/Share folder", though
        // nothing exists there.
        assertEquals("/storage/emulated/200/Share folder", mManager.getDualShareFolderPath());
        DocumentStack dual = mManager.getDualShareFolderDocument();
        assertTrue(dual.root.isDualApp());
        assertEquals("/storage/emulated/200/Share folder", dual.peek().documentId);
        // The main share folder lookup gives null while external storage points at a directory
        // with no Share folder.
        assertNull(mManager.getMainShareFolderDocument());

        // Pointing external storage back at mStorage and creating the folder there makes the main
        // lookup succeed on the primary root, with document id "primary:Share folder".
        ShadowEnvironment.setExternalStorageDirectory(mStorage.toPath());
        new File(mStorage, "Share folder").mkdir();
        DocumentStack main = mManager.getMainShareFolderDocument();
        assertTrue(main.root.isPrimary());
        assertEquals("primary:Share folder", main.peek().documentId);
        assertTrue(main.peek().isDirectory());
    }
}
