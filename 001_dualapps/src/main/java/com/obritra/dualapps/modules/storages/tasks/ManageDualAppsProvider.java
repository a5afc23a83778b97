/*
 * Singleton that opens FilesActivity either on the dual-app storage root or as a file picker, and
 * locates the share folders on the main and dual roots. startManageDualFiles sets a pending-launch
 * flag and stores the caller's activity, cache and state. It then either reuses cached root items
 * or runs a RootsLoader. When a load finishes, the roots are filtered into DashboardListItems. If
 * one of them is a dual-app root, the pending launch fires; otherwise the providers cache is asked
 * to refresh, up to MAX_TRY times. Every launch goes through startTask and createLaunchIntent, and
 * the getters read the cached items.
 */
package com.obritra.dualapps.modules.storages.tasks;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.activities.FilesActivity;
import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.DocumentStack;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.Shared;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.roots.ProvidersCache;
import com.obritra.dualapps.modules.storages.roots.RootsLoader;
import com.obritra.dualapps.modules.storages.sidebar.DashboardListItem;
import com.obritra.dualapps.modules.storages.sidebar.Item;
import com.obritra.dualapps.modules.storages.utils.Utils;
import com.obritra.dualapps.modules.storages.wrapper.ApiHelper;
import com.obritra.dualapps.utils.Utility;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ManageDualAppsProvider {
    /**
     * Intent extra keys that startTask writes into each launch intent.
     */
    public static final String TASK_LABEL_RES = "com.obritra.dualapps.taskLabel";
    public static final String TASK_ICON_RES = "com.obritra.dualapps.taskIcon";
    public static final String TASK_PICK_FILE = "com.obritra.dualapps.taskPickFile";
    public static final String TASK_PICK_ROOT = "com.obritra.dualapps.taskPickRoot";
    /**
     * Authority used only to build the launch URI.
     */
    private static final String LAUNCH_CONTROL_AUTHORITY = "com.obritra.dualapps.launchControl";
    /**
     * Boolean extras carried over from the calling activity's intent into each launch intent.
     */
    private static final String[] PERSISTENT_BOOLEAN_EXTRAS = new String[]{
            ApiHelper.EXTRA_SHOW_ADVANCED
    };
    /**
     * Upper bound on refresh requests while loads keep finishing without a dual-app root. tryCount
     * is reset to 0 when a request starts and when a dual root is found.
     */
    private static final int MAX_TRY = 5;
    private static ManageDualAppsProvider sInstance;
    /**
     * Created once and reused for later loads.
     */
    LoaderManager.LoaderCallbacks mCallbacks;
    /**
     * Root items from the last finished load. It is null until then, so the lookups below return
     * null or false.
     */
    List<Item> mItems;
    /**
     * Set by each startManageDualFiles call and cleared when the dual screen launches, so one
     * request opens it at most once from onLoadFinished.
     */
    private boolean needLaunchDualManage = false;
    private int tryCount = 0;
    private Activity mActivity;
    private ProvidersCache mProvidersCache;
    private State mState;

    private ManageDualAppsProvider() {
    }

    /**
     * Lazily creates the one shared instance. It checks again inside the class lock, so concurrent
     * first calls create a single object.
     */
    public static ManageDualAppsProvider getInstance() {
        if (sInstance == null) {
            synchronized (ManageDualAppsProvider.class) {
                if (sInstance == null) {
                    sInstance = new ManageDualAppsProvider();
                }
            }
        }
        return sInstance;
    }

    public void startActivityEnsureDualAppsEnabled() {
    }

    /**
     * Returns true only when the dual screen was started right away from cached items. On the
     * first call nothing is cached, so it returns false, and any launch happens later in
     * onLoadFinished.
     */
    public synchronized boolean startManageDualFiles(final Activity activity, final ProvidersCache providersCache, final State state) {
        needLaunchDualManage = true;
        tryCount = 0;
        // The loader callbacks are kept across calls, so they read the latest caller from here.
        mActivity = activity;
        mProvidersCache = providersCache;
        mState = state;
        // Nothing cached yet, so the roots are loaded asynchronously.
        if (mItems == null) {

            if (mCallbacks == null) {
                mCallbacks = new LoaderManager.LoaderCallbacks<Collection<RootInfo>>() {
                    @Override
                    public Loader<Collection<RootInfo>> onCreateLoader(int id, Bundle args) {
                        return new RootsLoader(mActivity, mProvidersCache, mState);
                    }

                    @Override
                    public void onLoadFinished(Loader<Collection<RootInfo>> loader, Collection<RootInfo> data) {
                        // Replaces the cached items with the filtered result of this load.
                        mItems = sortLoadResult(new ArrayList<>(data));
                        // A dual root is present. The launch fires only if a request is still
                        // pending, then the flag is cleared.
                        if (includeDualDocuments()) {
                            tryCount = 0;
                            if (needLaunchDualManage) {
                                needLaunchDualManage = false;
                                launchManageDuals(mActivity, mState);
                            }
                        } else {
                            // The dual root may not be published yet; ask for a refresh a limited number of times
                            if (tryCount < MAX_TRY) {
                                mProvidersCache.updateAsync(true);
                                tryCount++;
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Collection<RootInfo>> loader) {

                    }
                };
            }
            // restartLoader discards any earlier loader with id 2, so each call starts a fresh
            // load.
            activity.getLoaderManager().restartLoader(2, null, mCallbacks);
        } else {
            // Cached items already contain a dual root, so the launch happens synchronously.
            if (includeDualDocuments()) {
                needLaunchDualManage = false;
                return launchManageDuals(activity, state);
            }
            // Cached items lack a dual root. The method requests a refresh and reports false, and
            // needLaunchDualManage stays true.
            providersCache.updateAsync(true);
        }
        return false;
    }

    /**
     * True only if the cached items contain a DashboardListItem whose root is a dual-app root;
     * false while nothing is loaded.
     */
    private synchronized boolean includeDualDocuments() {
        if (mItems == null) return false;
        for (Item item : mItems) {
            if (item instanceof DashboardListItem) {
                if (((DashboardListItem) item).root.isDualApp()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens FilesActivity as a file picker with no preselected root; always returns true.
     */
    public synchronized boolean startMainFiles(Activity activity, int requestCode) {
        return launchMainFile(activity, requestCode);
    }

    /**
     * Same as above, but passes the given root as the starting root.
     */
    public synchronized boolean startMainFiles(Activity activity, RootInfo root, int requestCode) {
        return launchMainFile(activity, root, requestCode);
    }

    /**
     * Uses the first dual-app root in mItems, so mItems must be non-null; callers check
     * includeDualDocuments first. Returns false when no such root exists or when the share folder
     * cannot be ensured. Otherwise it switches the state's stack to that root and starts
     * FilesActivity with requestCode -1, so no result is requested.
     */
    private boolean launchManageDuals(Activity activity, State state) {
        for (Item item : mItems) {
            if (item instanceof DashboardListItem) {
                DashboardListItem dashboardListItem = (DashboardListItem) item;
                if (dashboardListItem.root.isDualApp()) {
                    if (Utils.ensureShareFolderExist()) {
                        state.stack.changeRoot(dashboardListItem.root);
                        startTask(activity, null, state, false, -1);
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    private boolean launchMainFile(Activity activity, int requestCode) {
        startTask(activity, null, null, true, requestCode);
        return true;
    }

    private boolean launchMainFile(Activity activity, RootInfo root, int requestCode) {
        startTask(activity, root, null, true, requestCode);
        return true;
    }

    /**
     * Puts the state, the pick-file flag, the root, and the label and icon resources into the
     * intent. A negative requestCode (such as -1) uses startActivity; 0 or above uses
     * startActivityForResult.
     */
    private void startTask(Activity activity, RootInfo rootInfo, State state, boolean pickFile, int requestCode) {
        Intent intent = createLaunchIntent(activity);
        intent.putExtra("state", state);
        intent.putExtra(TASK_PICK_FILE, pickFile);
        intent.putExtra(TASK_PICK_ROOT, rootInfo);
        intent.putExtra(TASK_LABEL_RES, R.string.launcher_label);
        intent.putExtra(TASK_ICON_RES, R.mipmap.ic_launcher);
        if (requestCode > -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Targets FilesActivity with a fresh launch URI. It copies the persistent boolean extras and
     * EXTRA_TITLE from the calling activity's intent when that intent exists.
     */
    public static Intent createLaunchIntent(Activity activity) {
        Intent intent = new Intent(activity, FilesActivity.class);
        intent.setData(buildLaunchUri());
        Intent origIntent = activity.getIntent();
        if (origIntent != null) {
            copyExtras(origIntent, intent);

            if (origIntent.hasExtra(Intent.EXTRA_TITLE)) {
                intent.putExtra(Intent.EXTRA_TITLE, origIntent.getStringExtra(Intent.EXTRA_TITLE));
            }
        }

        return intent;
    }

    /**
     * Copies only the extras that are present, so a missing flag is not turned into an explicit
     * false.
     */
    private static void copyExtras(Intent from, Intent into) {
        for (String extra : PERSISTENT_BOOLEAN_EXTRAS) {
            if (from.hasExtra(extra)) {
                into.putExtra(extra, from.getBooleanExtra(extra, false));
            }
        }
    }

    /**
     * The current time in milliseconds becomes the fragment, so launch intents built at different
     * milliseconds carry different data.
     */
    private static Uri buildLaunchUri() {
        return new Uri.Builder()
                .authority(LAUNCH_CONTROL_AUTHORITY)
                .fragment(String.valueOf(System.currentTimeMillis()))
                .build();
    }

    /**
     * No sorting happens here; roots keep the loader's order. The home root is dropped when the
     * documents root should be hidden, and only roots where shouldAddToGrid() is false are kept,
     * each wrapped as a DashboardListItem.
     */
    private List<Item> sortLoadResult(Collection<RootInfo> roots) {
        final List<Item> result = new ArrayList<>();
        final List<Item> storageRoots = new ArrayList<>();

        for (RootInfo root : roots) {
            if (root.isHome() && !Shared.shouldShowDocumentsRoot(DualAppsApplication.self())) {
                continue;
            }
            if (!root.shouldAddToGrid()) {
                storageRoots.add(new DashboardListItem(root, null));
            }
        }
        result.addAll(storageRoots);
        return result;
    }

    /**
     * Returns the first cached dual-app root, or null if none is found or nothing is loaded.
     */
    public RootInfo getDualAppRoot() {
        if (mItems == null) return null;
        for (Item item : mItems) {
            if (item instanceof DashboardListItem) {
                if (((DashboardListItem) item).root.isDualApp()) {
                    return ((DashboardListItem) item).root;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first cached primary root, or null if none is found or nothing is loaded.
     */
    public RootInfo getMainRoot() {
        if (mItems == null) return null;
        for (Item item : mItems) {
            if (item instanceof DashboardListItem) {
                if (((DashboardListItem) item).root.isPrimary()) {
                    return ((DashboardListItem) item).root;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a fixed Share folder document on primary external storage under the main root.
     * Returns null when no primary root is cached or the lookup throws FileNotFoundException.
     */
    public DocumentStack getMainShareFolderDocument() {
        RootInfo rootInfo = getMainRoot();
        if (rootInfo == null) {
            return null;
        }
        try {
            return new DocumentStack(rootInfo, DocumentInfo.fromUri(DualAppsApplication.self().getContentResolver(),
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AShare%20folder")));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds the dual share folder URI from the dual user's identifier; for example, identifier 10
     * yields .../%2Fstorage%2Femulated%2F10%2FShare%20folder. Returns null without a cached dual
     * root or on FileNotFoundException.
     */
    public DocumentStack getDualShareFolderDocument() {
        RootInfo rootInfo = getDualAppRoot();
        if (rootInfo == null) {
            return null;
        }
        try {
            return new DocumentStack(rootInfo, DocumentInfo.fromUri(DualAppsApplication.self().getContentResolver(),
                    Uri.parse("content://com.obritra.dualapps.documents/document/%2Fstorage%2Femulated%2F{dual_user_id}%2FShare%20folder"
                            .replace("{dual_user_id}", "" + Utility.getDualAppUser(DualAppsApplication.self()).getIdentifier()))));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Plain path form of the same folder; for example, identifier 10 gives
     * /storage/emulated/10/Share folder. Unlike the methods above, it does not depend on loaded
     * roots.
     */
    public String getDualShareFolderPath() {
        return "/storage/emulated/{dual_user_id}/Share folder"
                .replace("{dual_user_id}", "" + Utility.getDualAppUser(DualAppsApplication.self()).getIdentifier());
    }
}
