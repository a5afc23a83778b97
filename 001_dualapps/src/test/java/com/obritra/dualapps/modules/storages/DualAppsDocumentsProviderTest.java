/*
 * Exercises the dual root end to end. After the profile opens, loading the roots forwards
 * START_FILE_DUALAPPS, and the roots come back with the dual root first and the primary second.
 * The test then lists, reads, creates and deletes documents in the dual share folder through the
 * content resolver. Each result is checked against the shared storage directory on disk.
 */
package com.obritra.dualapps.modules.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.obritra.dualapps.main.ActionsProfileActivity;
import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class DualAppsDocumentsProviderTest extends StorageTestBase {

    @Test
    public void servesTheDualRootThroughTheProfileService() throws Exception {
        openProfile();
        write("Share folder/a.txt", "from the profile");
        List<RootInfo> roots = loadRoots();
        // The first intent forwarded while the roots load is the one that starts the profile's
        // file side.
        assertEquals(ActionsProfileActivity.START_FILE_DUALAPPS, mDelivered.get(0).getAction());
        RootInfo dual = roots.get(0);
        assertTrue(dual.isDualApp());
        // The dual root's document id is the absolute path of the storage directory, which the
        // profile shares here.
        assertEquals(mStorage.getAbsolutePath(), dual.documentId);
        assertTrue(roots.get(1).isPrimary());

        ContentResolver resolver = mApp.getContentResolver();
        Uri share = Utils.getShareFolderUri(dual);
        assertTrue(DocumentInfo.fromUri(resolver, share).isDirectory());
        // Children of the share folder get ids made of this id, a slash and the file name, e.g.
        // shareId + "/a.txt".
        String shareId = DocumentsContract.getDocumentId(share);
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(dual.authority, shareId),
                null, (Bundle) null, null)) {
            assertTrue(c.moveToFirst());
            DocumentInfo a = DocumentInfo.fromCursor(dual.authority, c);
            assertEquals(shareId + "/a.txt", a.documentId);
            try (InputStream in = resolver.openInputStream(a.getUri())) {
                assertEquals("from the profile", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // A document named "new" of type text/plain appears on disk as new.txt.
        Uri created = DocumentsContract.createDocument(resolver, share, "text/plain", "new");
        assertTrue(new File(mStorage, "Share folder/new.txt").exists());
        assertTrue(DocumentsContract.isChildDocument(resolver, share, created));
        // Deleting through the provider returns true and removes the file from disk.
        assertTrue(DocumentsContract.deleteDocument(resolver, created));
        assertFalse(new File(mStorage, "Share folder/new.txt").exists());
    }
}
