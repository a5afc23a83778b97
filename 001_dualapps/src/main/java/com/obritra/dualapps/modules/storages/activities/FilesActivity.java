/*
 * Shows a stack of document folders from one storage root and replaces the directory fragment each
 * time the stack changes. On a fresh start, a background thread picks the root in this order: the
 * saved state's root, then the root passed in the intent, then the cache's primary root. It pushes
 * the root folder, plus the Share folder when the root is a dual-app root and that folder is a
 * directory, then shows the top of the stack on the UI thread. Back pops one level at a time. In
 * pick mode, a picked document is returned with read permission.
 */
package com.obritra.dualapps.modules.storages.activities;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.dirlist.DirectoryFragment;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;
import com.obritra.dualapps.modules.storages.utils.Utils;
import com.obritra.dualapps.utils.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses one root: the dual root opens on its "Share folder", another root on its top folder.
 * In pick mode a tapped file is the result.
 */
public class FilesActivity extends FilesBaseActivity {
    private static final String TAG = "FilesActivity";
    private static final String EXTRA_STATE = "state";

    private boolean mPickFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        Intent intent = getIntent();
        mPickFile = intent.getBooleanExtra(ManageDualAppsProvider.TASK_PICK_FILE, false);
        int label = intent.getIntExtra(ManageDualAppsProvider.TASK_LABEL_RES, 0);
        // A label of 0 means the caller gave none, so the task description stays unchanged. The
        // icon defaults to 0 as well.
        if (label != 0) {
            setTaskDescription(new ActivityManager.TaskDescription(getString(label),
                    intent.getIntExtra(ManageDualAppsProvider.TASK_ICON_RES, 0)));
        }
        // Saved state takes priority over the intent, so a recreated activity keeps its folder
        // stack.
        mState = savedInstanceState != null ? savedInstanceState.getParcelable(EXTRA_STATE)
                : intent.getParcelableExtra(EXTRA_STATE);
        if (mState == null) {
            mState = new State();
        }
        // The first folder lookup queries content providers, so it runs on a new thread. A stack
        // that already has entries is shown directly.
        if (mState.stack.isEmpty()) {
            RootInfo pickRoot = intent.getParcelableExtra(ManageDualAppsProvider.TASK_PICK_ROOT);
            new Thread(() -> openFirstFolder(pickRoot)).start();
        } else {
            showDirectory();
        }
    }

    /**
     * Runs off the main thread: resolves the root and the folder to open first, then shows it.
     */
    private void openFirstFolder(RootInfo pickRoot) {
        RootInfo root = mState.stack.root != null ? mState.stack.root : pickRoot;
        if (root == null) {
            root = DualAppsApplication.getProvidersCache(this).getPrimaryRoot();
        }
        final List<DocumentInfo> folders = new ArrayList<>();
        if (root != null) {
            ContentResolver resolver = getContentResolver();
            try {
                // The root folder is pushed first, so from the Share folder one back press returns
                // to the root. If the Share lookup throws, the root alone is shown.
                folders.add(DocumentInfo.fromUri(resolver,
                        DocumentsContract.buildDocumentUri(root.authority, root.documentId)));
                if (root.isDualApp()) {
                    DocumentInfo share = DocumentInfo.fromUri(resolver, Utils.getShareFolderUri(root));
                    if (share.isDirectory()) {
                        folders.add(share);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Cannot open root " + root.rootId + ": " + e);
            }
        }
        final RootInfo shown = root;
        runOnUiThread(() -> {
            // The background thread may finish after the activity is gone. Touching the state or
            // fragments then is skipped.
            if (isDestroyed()) {
                return;
            }
            // No readable folder means there is nothing to show, so the activity closes.
            if (folders.isEmpty()) {
                finish();
                return;
            }
            // The root is changed before the pushes, so the folders stack under the chosen root.
            mState.stack.changeRoot(shown);
            for (DocumentInfo folder : folders) {
                mState.stack.push(folder);
            }
            showDirectory();
        });
    }

    private void showDirectory() {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new DirectoryFragment())
                .commit();
    }

    @Override
    public void openFolder(DocumentInfo folder) {
        mState.stack.push(folder);
        showDirectory();
    }

    @Override
    public boolean onDocumentPicked(DocumentInfo doc) {
        if (!mPickFile) {
            return false;
        }
        // The read grant lets the caller open the returned Uri.
        setResult(RESULT_OK, new Intent().setData(doc.getUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
        return true;
    }

    /**
     * Goes up one folder; finishes from the first folder shown.
     */
    @Override
    public void onBackPressed() {
        // Popping stops at one entry, so the last folder is never removed and back then leaves the
        // activity.
        if (mState.stack.size() > 1) {
            mState.stack.pop();
            showDirectory();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the stack so that onCreate can restore it instead of resolving the root again.
        outState.putParcelable(EXTRA_STATE, mState);
    }
}
