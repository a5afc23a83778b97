/*
 * Publishes one root over files that live in the dual profile by forwarding each DocumentsProvider
 * call to an IFileDualAppsService obtained from the profile. getService starts START_FILE_DUALAPPS
 * with a callback binder and caches the service it receives in mService. call runs an operation on
 * that service and, if the binder call fails, asks for the service once more. Every query and file
 * operation goes through call, so failures surface as FileNotFoundException, as an empty root list
 * in queryRoots, or as false in isChildDocument.
 */
package com.obritra.dualapps.modules.storages.provider;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.obritra.dualapps.R;
import com.obritra.dualapps.main.ActionsProfileActivity;
import com.obritra.dualapps.services.IFileDualAppsService;
import com.obritra.dualapps.services.IFileDualAppsServiceCallback;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Main-user provider of the dual profile's storage: one root, whose documents (ids = absolute
 * paths in the profile) are served by the profile's IFileDualAppsService.
 */
public class DualAppsDocumentsProvider extends DocumentsProvider {
    private static final String TAG = "DualAppsDocumentsProvider";
    public static final String ROOT_ID = "dualapps";
    /**
     * How long a call off the main thread waits for the profile to hand the service over.
     */
    static final long SERVICE_WAIT_MS = 5000;

    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS, Root.COLUMN_ICON};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Written from the callback binder and cleared by call on a RemoteException; it is volatile so
     * provider threads see the latest value.
     */
    private volatile IFileDualAppsService mService;

    /**
     * Lets call retry one lambda against a fresh service when the binder throws RemoteException.
     */
    private interface ServiceCall<T> {
        T run(IFileDualAppsService service) throws RemoteException;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Asks the profile for its service through START_FILE_DUALAPPS. The main thread never waits;
     * its call fails and a later one finds the service cached.
     */
    private IFileDualAppsService getService() throws FileNotFoundException {
        IFileDualAppsService service = mService;
        if (service != null) {
            return service;
        }
        // A new latch per request; only the callback below counts it down.
        final CountDownLatch latch = new CountDownLatch(1);
        Bundle extra = new Bundle();
        extra.putBinder("callback", new IFileDualAppsServiceCallback.Stub() {
            @Override
            public void callback(IFileDualAppsService service) {
                // Cached before the latch opens, so the waiting thread can read it after await
                // returns.
                mService = service;
                latch.countDown();
            }
        });
        Intent intent = new Intent(ActionsProfileActivity.START_FILE_DUALAPPS);
        intent.putExtra("extra", extra);
        // Needed because the provider's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Utility.transferIntentToProfile(getContext(), intent);
            getContext().startActivity(intent);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Waits at most 5000 ms. The await result is ignored; the mService check below
                // decides. A callback that arrives after the timeout still fills the cache for the
                // next call.
                latch.await(SERVICE_WAIT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException | InterruptedException e) {
            // A failed start or an interrupted wait is logged and then reported as the
            // FileNotFoundException below.
            Log.w(TAG, "Cannot reach the dual profile: " + e);
        }
        if (mService == null) {
            throw new FileNotFoundException("Dual storage service unavailable");
        }
        return mService;
    }

    /**
     * Runs the call on the cached service; when it fails, asks for the service once more.
     */
    private <T> T call(ServiceCall<T> call) throws FileNotFoundException {
        // Example: if attempt 0 throws RemoteException, the cache is cleared and the loop asks
        // getService again; if attempt 1 also throws, its exception becomes a
        // FileNotFoundException. A failing getService ends the loop at once.
        for (int attempt = 0; ; attempt++) {
            IFileDualAppsService service = getService();
            try {
                return call.run(service);
            } catch (RemoteException e) {
                mService = null;
                if (attempt > 0) {
                    throw new FileNotFoundException(e.toString());
                }
            } catch (RuntimeException e) {
                // Runtime failures from the service call are wrapped without a retry.
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        String rootDocId;
        try {
            // The root's document id is whatever the service reports for this path, not the path
            // itself.
            rootDocId = (String) call(s -> s.loadFileMeta("/dualapps_storage_root/")).get(Document.COLUMN_DOCUMENT_ID);
        } catch (FileNotFoundException e) {
            // No profile service yet: no root.
            return result;
        }
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_DOCUMENT_ID, rootDocId);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.root_dual_storage));
        // FLAG_SUPPORTS_IS_CHILD is backed by isChildDocument below, and FLAG_SUPPORTS_CREATE by
        // createDocument.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY);
        row.add(Root.COLUMN_ICON, R.drawable.ic_root_dual);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // A null projection falls back to the default columns; addRow then fills whichever columns
        // were asked for.
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        addRow(result, call(s -> s.loadFileMeta(documentId)));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        List<?> files = call(s -> s.loadFiles(parentDocumentId));
        for (Object meta : files) {
            // Each element must be a metadata map; any other type throws ClassCastException here.
            addRow(result, (Map<?, ?>) meta);
        }
        return result;
    }

    private static void addRow(MatrixCursor cursor, Map<?, ?> meta) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : cursor.getColumnNames()) {
            // Columns are matched by name; a column missing from the map is filled with null.
            row.add(column, meta.get(column));
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // mode is passed through unchanged, so the profile's service decides on read or write
        // access.
        ParcelFileDescriptor fd = call(s -> s.openFile(documentId, mode));
        if (fd == null) {
            throw new FileNotFoundException("Cannot open " + documentId);
        }
        return fd;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
                                                     CancellationSignal signal) throws FileNotFoundException {
        ParcelFileDescriptor fd = call(s -> s.openThumbnail(documentId, sizeHint));
        if (fd == null) {
            throw new FileNotFoundException("No thumbnail for " + documentId);
        }
        // The descriptor is exposed from offset 0 with unknown length, that is, as the whole
        // stream.
        return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String id = call(s -> s.createFile(parentDocumentId, mimeType, displayName));
        // A null id from the service means nothing was created.
        if (id == null) {
            throw new FileNotFoundException("Cannot create " + displayName);
        }
        return id;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // The service's return value is not checked; only a thrown failure reaches the caller.
        call(s -> s.deleteFile(documentId));
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        String id = call(s -> s.renameDocument(documentId, displayName));
        if (id == null) {
            throw new FileNotFoundException("Cannot rename " + documentId);
        }
        return id;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            // The argument order flips here: the service takes the child first, then the parent.
            return call(s -> s.isChildOf(documentId, parentDocumentId));
        } catch (FileNotFoundException e) {
            // An unreachable service answers no.
            return false;
        }
    }
}
