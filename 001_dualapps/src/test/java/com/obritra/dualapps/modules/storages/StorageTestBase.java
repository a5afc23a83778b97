/*
 * Base for the storage tests. Before each test it installs the stub media store and external
 * storage provider, adds a dual profile to the host and clears the ManageDualAppsProvider
 * singleton. openProfile makes the app profile owner, opens the START_FILE_DUALAPPS path across
 * profiles and serves FileDualAppsService; tests that skip it get no dual root. loadRoots then
 * fetches the roots while pumping the forwarder. The remaining helpers write and read files under
 * the storage directory and read FilesActivity's list by binding rows from its adapter.
 */
package com.obritra.dualapps.modules.storages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.Hosts;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;
import com.obritra.dualapps.services.FileDualAppsService;
import com.obritra.dualapps.utils.Utility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.CrossProfileForwarder;
import stubs.EmptyMediaStore;
import stubs.ExternalStorageProvider;
import stubs.ServiceHost;

/** Main storage, and the dual profile whose storage is the same directory on this host. */
@RunWith(RobolectricTestRunner.class)
public abstract class StorageTestBase {
    protected Application mApp;
    /**
     * The external storage directory Robolectric provides; main and profile storage are this one
     * directory here.
     */
    protected File mStorage;
    /**
     * Every intent the forwarder delivers during loadRoots, in order; tests check the action of
     * the first one.
     */
    protected final List<Intent> mDelivered = new ArrayList<>();

    @Before
    public void setUpStorage() {
        mApp = RuntimeEnvironment.getApplication();
        mStorage = Environment.getExternalStorageDirectory();
        EmptyMediaStore.install();
        ExternalStorageProvider.install();
        Hosts.addDualProfile();
        // Clears the static singleton so no state from an earlier test's instance carries over.
        ReflectionHelpers.setStaticField(ManageDualAppsProvider.class, "sInstance", null);
    }

    /** The profile owner lets START_FILE_DUALAPPS through, as ActionsProfileActivity sets it. */
    protected void openProfile() {
        Hosts.becomeProfileOwner();
        Utility.enforceCrossStartFiles(mApp.getSystemService(DevicePolicyManager.class),
                new ComponentName(mApp, DualAppsDeviceAdminReceiver.class));
        ServiceHost.serve(FileDualAppsService.class);
    }

    /** Loads the roots off the main thread while the profile side answers on it. */
    protected List<RootInfo> loadRoots() {
        AtomicReference<List<RootInfo>> roots = new AtomicReference<>();
        // getRootsBlocking waits for the profile's answer, which is delivered only as waitUntil
        // pumps the forwarder. Calling it on the test thread would block that pumping, so it runs
        // on its own thread.
        new Thread(() -> roots.set(DualAppsApplication.getProvidersCache(mApp).getRootsBlocking())).start();
        waitUntil(() -> {
            // Each poll forwards whatever cross-profile intents are pending, keeps them in
            // mDelivered, and only then checks for the result.
            mDelivered.addAll(CrossProfileForwarder.deliverPending());
            return roots.get() != null;
        });
        return roots.get();
    }

    protected void write(String path, String text) throws IOException {
        File file = new File(mStorage, path);
        // Creates missing parent folders, so paths like "Docs/Sub/c.txt" work on an empty storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(mStorage, path).toPath()), StandardCharsets.UTF_8);
    }

    protected static Intent started(Class<?> cls) {
        // Reads the shadow instrumentation's private startedActivities list by reflection, and
        // locks it so a start from another thread cannot change it mid-scan.
        List<Intent> intents = ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "startedActivities");
        synchronized (intents) {
            for (Intent intent : intents) {
                // Returns the first started intent aimed at the given class, or null; intents
                // without a component are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** The rows of the shown list, bound as the list binds them. */
    protected static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        // With no list or no adapter yet the result is empty, so names reads "[]".
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder of view type 0 for every position, so all items are
            // read whether or not they are on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(text(row, R.id.tvTitle));
        }
        // Returns the list's toString, so callers compare against strings like "[a.txt]".
        return names.toString();
    }

    protected static View row(Activity activity, String name) {
        for (View row : rows(activity)) {
            if (name.equals(text(row, R.id.tvTitle))) {
                return row;
            }
        }
        // The failure message lists the names that are present.
        throw new AssertionError(name + " not in " + names(activity));
    }

    protected static void waitUntil(BooleanSupplier condition) {
        Hosts.waitUntil(condition);
    }
}
