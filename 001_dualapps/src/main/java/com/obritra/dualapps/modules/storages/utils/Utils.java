/*
 * Builds the Uri of the dual root's share folder, creates that folder on demand through
 * DocumentsContract, and picks the display title of a root. Both folder methods rely on the dual
 * root's document ids being paths, so the folder's id is the root id plus its name.
 */
package com.obritra.dualapps.modules.storages.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.tasks.ManageDualAppsProvider;
import com.obritra.dualapps.utils.Log;

public class Utils {
    private static final String TAG = "StorageUtils";
    /**
     * Used both as the display name when the folder is created and as the last id segment when it
     * is looked up, so the two must match: root id /x gives /x/Share folder.
     */
    public static final String SHARE_FOLDER = "Share folder";

    /**
     * The "Share folder" document of the dual root (its ids are absolute paths).
     */
    public static Uri getShareFolderUri(RootInfo dualRoot) {
        return DocumentsContract.buildDocumentUri(dualRoot.authority,
                dualRoot.documentId + "/" + SHARE_FOLDER);
    }

    /**
     * Creates the "Share folder" in the loaded dual root when it is not there yet. False when
     * there is no dual root or the folder cannot be made.
     */
    public static boolean ensureShareFolderExist() {
        RootInfo root = ManageDualAppsProvider.getInstance().getDualAppRoot();
        if (root == null) {
            return false;
        }
        ContentResolver resolver = DualAppsApplication.self().getContentResolver();
        try {
            // Any exception from the lookup or from the creation lands in the catch and gives
            // false.
            if (DocumentInfo.fromUri(resolver, getShareFolderUri(root)).isDirectory()) {
                return true;
            }
            return DocumentsContract.createDocument(resolver,
                    DocumentsContract.buildDocumentUri(root.authority, root.documentId),
                    Document.MIME_TYPE_DIR, SHARE_FOLDER) != null;
        } catch (Exception e) {
            Log.w(TAG, "Cannot ensure the share folder: " + e);
            return false;
        }
    }

    public static String getRootTitle(RootInfo root, Context context) {
        // Checked in this order, so a root that matches several kinds gets the first title. Other
        // roots keep their own title.
        if (root.isDualApp()) {
            return context.getString(R.string.root_dual_storage);
        } else if (root.isPrimary()) {
            return context.getString(R.string.root_internal_storage);
        } else if (root.isHome()) {
            return context.getString(R.string.root_documents);
        }
        return root.title;
    }
}
