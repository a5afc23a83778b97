/*
 * Bound service that gives a document browser file access under the external storage directory
 * through an AIDL stub: listing, metadata, open, create, rename, delete and thumbnails. Incoming
 * ids may start with the virtual prefix /dualapps_storage_root/, which resolvePath maps onto the
 * external storage directory; every resolved path must then lie inside that directory by canonical
 * path, or a SecurityException is thrown. After deletes and renames, matching media-store rows are
 * updated under the app's own identity. Binding and most stub calls re-arm a ten-second idle timer
 * on the main looper; when it fires, the service unbinds itself through the application and stops.
 */
package com.obritra.dualapps.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDualAppsService extends Service {

    /**
     * Idle limit in milliseconds: 1000 * 10 = 10 000 ms.
     */
    public static final long TIMEOUT = 1000 * 10;

    private static final String TAG = "FileDualAppsService";

    /**
     * The main-looper handler runs the shutdown on the main thread, even though stub calls arrive
     * on binder threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel the one
     * already pending.
     */
    private Runnable mSuicideTask = this::suicide;

    private IFileDualAppsService.Stub mStub = new IFileDualAppsService.Stub() {

        @Override
        public void ping() {
            resetSuicideTask();
        }

        @Override
        public List<Map<String, Serializable>> loadFiles(String path) {
            resetSuicideTask();
            final ArrayList<Map<String, Serializable>> result = new ArrayList<>();
            // resolvePath throws SecurityException for paths outside the storage root, and that
            // exception reaches the caller.
            final File file = new File(resolvePath(path));
            // listFiles returns null for a non-directory or on an I/O error; the result is then an
            // empty list.
            if (file.listFiles() != null) {
                final File[] files = file.listFiles();
                for (File f : files) {
                    // Child paths are already absolute, so loadFileMeta leaves them unrewritten
                    // but still checks them against the root.
                    result.add(loadFileMeta(f.getPath()));
                }
            }
            return result;
        }

        @Override
        public Map<String, Serializable> loadFileMeta(String documentId) {
            resetSuicideTask();
            final File f = new File(resolvePath(documentId));

            HashMap<String, Serializable> map = new HashMap<>();
            // The id returned is the absolute real path, not the virtual-prefix form; later calls
            // pass it through resolvePath unchanged.
            map.put("document_id", f.getAbsolutePath());
            map.put(Document.COLUMN_DISPLAY_NAME, f.getName());
            map.put(Document.COLUMN_SIZE, f.length());
            map.put(Document.COLUMN_LAST_MODIFIED, f.lastModified());

            if (f.isDirectory()) {
                map.put(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                // Directories advertise creation of children and deletion.
                map.put(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE |
                        Document.FLAG_SUPPORTS_DELETE);
            } else {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        Utility.getFileExtension(f.getAbsolutePath()));
                int flags = Document.FLAG_SUPPORTS_DELETE;

                // Only image and video files get the thumbnail flag, which matches the two
                // branches openThumbnail can serve.
                if (mime != null && (mime.startsWith("image/") || mime.startsWith("video/"))) {
                    flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
                }
                map.put(Document.COLUMN_MIME_TYPE,
                        mime == null ? "application/unknown" : mime);
                map.put(Document.COLUMN_FLAGS, flags);
            }
            return map;
        }

        @Override
        public ParcelFileDescriptor openFile(String documentId, String mode) {
            resetSuicideTask();
            final File f = new File(resolvePath(documentId));
            try {
                // parseMode turns strings such as "r" or "rw" into open flags; a missing file
                // returns null instead of throwing.
                return ParcelFileDescriptor.open(
                        f, ParcelFileDescriptor.parseMode(mode));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openThumbnail(String documentId, Point sizeHint) {
            resetSuicideTask();

            // The resolved path is used both for the MIME lookup and by the loaders.
            documentId = resolvePath(documentId);

            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    Utility.getFileExtension(documentId));

            // Dispatch is by extension: "a.jpg" maps to image/jpeg and the image loader, "a.mp4"
            // to video, and "a.txt" or an unknown extension returns null.
            if (mimeType == null) {
                return null;
            } else if (mimeType.startsWith("image/")) {
                return loadImageThumbnail(documentId, sizeHint);
            } else if (mimeType.startsWith("video/")) {
                return loadVideoThumbnail(documentId);
            } else {
                return null;
            }
        }

        @Override
        public String createFile(String parentId, String mimeType, String displayName) {
            resetSuicideTask();

            String newId;
            File f;
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                newId = parentId + "/" + displayName;
                f = new File(resolvePath(newId));

                // Keep appending a suffix to the name until it is free
                while (f.exists()) {
                    // Example: if "docs" exists, the loop tries "docs (1)", then "docs (1) (1)",
                    // because the suffix is added to the growing name.
                    displayName = displayName + " (1)";
                    f = new File(resolvePath(parentId + "/" + displayName));
                }
                // A failed mkdir reports failure to the caller as null.
                if (!f.mkdir()) {
                    return null;
                }
            } else {
                String name = displayName;
                newId = parentId + "/" + name;

                // Extension derived from the MIME type, e.g. "image/png" gives ".png".
                final String extension = "." + MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType);
                // "photo.png" keeps its name while "photo" becomes "photo.png"; the check is made
                // against the unsuffixed id.
                if (!newId.endsWith(extension)) {
                    name += extension;
                }

                f = new File(resolvePath(parentId + "/" + name));
                int n = 1;
                // Example: if "photo.png" is taken, the next candidates are "photo (1).png" and
                // then "photo (1) (2).png", since n rises while displayName keeps its earlier
                // suffixes.
                while (f.exists()) {
                    displayName = displayName + " (" + n + ")";
                    String candidate = parentId + "/" + displayName;
                    if (!candidate.endsWith(extension)) {
                        candidate += extension;
                    }
                    f = new File(resolvePath(candidate));
                    n++;
                }
                try {
                    // createNewFile returns false if the file appeared after the exists check;
                    // that case also returns null.
                    if (!f.createNewFile()) {
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }
                // New image and video files are announced to the media scanner so that media
                // queries can find them.
                if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
                    final Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(f));
                    sendBroadcast(intent);

                }
            }
            // The absolute path becomes the new document id.
            return f.getAbsolutePath();
        }

        @Override
        public String deleteFile(String documentId) {
            resetSuicideTask();
            File file = new File(resolvePath(documentId));
            // Captured before deletion because a deleted path no longer reports as a directory,
            // and removeFromMediaStore needs the flag to drop child rows.
            final boolean isDirectory = file.isDirectory();
            if (file.isDirectory()) {
                // File.delete cannot remove a non-empty directory, so its contents go first.
                FileUtils.deleteContents(file);
            }
            if (!file.delete()) {
                // The exception is thrown to the binder caller, and the media store is left
                // untouched.
                throw new IllegalStateException("Failed to delete " + file);
            }

            try {
                removeFromMediaStore(file, isDirectory);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Returns the parent's path so the caller can refresh that folder.
            return file.getParentFile().getAbsolutePath();
        }

        @Override
        public boolean isChildOf(String documentId, String parentId) {
            final File doc = new File(resolvePath(documentId));
            final File parent = new File(resolvePath(parentId));

            String parentPath = parent.getAbsolutePath();
            // The trailing slash stops sibling prefixes from matching: parent "/a/b" becomes
            // "/a/b/", so "/a/bc" is not a child but "/a/b/c" is.
            if (parentPath.charAt(parentPath.length() - 1) != '/') {
                parentPath += '/';
            }
            return parent.exists() && parent.isDirectory()
                    && doc.exists() && doc.getAbsolutePath().startsWith(parentPath);
        }

        // Looks up the lowercased text after the last dot; no dot or an unknown extension gives
        // "", which fails every startsWith test in moveInMediaStore and falls through to the files
        // table.
        private String getTypeForName(String name) {
            final int lastDot = name.lastIndexOf('.');
            if (lastDot >= 0) {
                final String extension = name.substring(lastDot + 1).toLowerCase();
                final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null) {
                    return mime;
                }
            }

            return "";
        }

        private String getTypeForFile(File file) {
            if (file.isDirectory()) {
                return Document.MIME_TYPE_DIR;
            } else {
                return getTypeForName(file.getName());
            }
        }

        private void moveInMediaStore(File oldFile, File newFile) {
            if (oldFile == null || newFile == null) {
                return;
            }

            // Clearing the identity makes the resolver calls run as this app rather than as the
            // binder caller; the finally block restores it even if update throws.
            final long token = Binder.clearCallingIdentity();
            try {
                final ContentResolver resolver = DualAppsApplication.self().getContentResolver();
                final String filetype = getTypeForFile(oldFile);
                Uri externalUri = null;
                ContentValues values = new ContentValues();

                // The media table is chosen by the old file's type, and the new path is written to
                // that table's data column.
                if (filetype.startsWith("image/")) {
                    externalUri = MediaStore.Images.Media.getContentUri("external");
                    values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
                } else if (filetype.startsWith("video/")) {
                    externalUri = MediaStore.Video.Media.getContentUri("external");
                    values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
                } else if (filetype.startsWith("audio/")) {
                    externalUri = MediaStore.Audio.Media.getContentUri("external");
                    values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());
                } else {
                    if (newFile.isDirectory()) {
                        externalUri = MediaStore.Files.getDirectoryUri("external");
                    } else {
                        externalUri = MediaStore.Files.getContentUri("external");
                    }
                    values.put(MediaStore.Files.FileColumns.DATA, newFile.getAbsolutePath());
                }

                // Rows match the old path both by LIKE and by lowercase equality; both
                // placeholders take the same old path.
                String selectClause = MediaStore.MediaColumns.DATA + " LIKE ? AND lower("
                        + MediaStore.MediaColumns.DATA + ")=lower(?)";
                final String oldPath = oldFile.getAbsolutePath();
                String selectArgs[] = {oldPath, oldPath};

                Log.d(TAG, "moveInMediaStore, mimeType: " + filetype + " |externalUri: " + externalUri);
                resolver.update(externalUri, values, selectClause, selectArgs);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        private void removeFromMediaStore(File file, boolean isDirectory) throws FileNotFoundException {
            if (file == null) {
                return;
            }
            final long token = Binder.clearCallingIdentity();
            try {
                final ContentResolver resolver = DualAppsApplication.self().getContentResolver();
                final Uri externalUri = MediaStore.Files.getContentUri("external");

                // For a directory, every row under it is removed first. For "/x/dir" the prefix is
                // "/x/dir/" (7 characters), so rows whose first 7 characters equal it ignoring
                // case are deleted.
                if (isDirectory) {
                    final String path = file.getAbsolutePath() + "/";

                    String selection = MediaStore.MediaColumns.DATA + " LIKE ?1 AND lower(substr("
                            + MediaStore.MediaColumns.DATA + ",1,?2))=lower(?3)";
                    String[] selectionArgs = new String[]{
                            path + "%", Integer.toString(path.length()), path
                    };
                    resolver.delete(externalUri, selection, selectionArgs);
                }

                // Then the row for the item itself, matched by its exact path ignoring case.
                final String path = file.getAbsolutePath();
                String selection = MediaStore.MediaColumns.DATA + " LIKE ?1 AND lower("
                        + MediaStore.MediaColumns.DATA + ")=lower(?2)";
                String[] selectionArgs = new String[]{
                        path, path
                };

                resolver.delete(externalUri, selection, selectionArgs);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        private void scanFile(File file) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            DualAppsApplication.self().sendBroadcast(intent);
        }

        // Renames within the same folder. The root check rejects names such as "../x" that would
        // leave storage, and an existing target returns null rather than being overwritten.
        // Media-store errors are only logged, so a rename that succeeded on disk still returns the
        // new path.
        @Override
        public String renameDocument(String path, String displayName) throws RemoteException {
            final File before = new File(resolvePath(path));
            final File after = new File(before.getParentFile(), displayName);
            ensureInsideStorageRoot(after);
            if (after.exists()) {
                return null;
            }
            if (!before.renameTo(after)) {
                return null;
            }

            try {
                moveInMediaStore(before, after);
                scanFile(after);
            } catch (Exception e) {
                Log.e(TAG, "renameDocument: scan media store error", e);
            }

            return after.getPath();
        }

        // Depth-first delete: children are removed before their parent. Any exception is logged
        // and stops the walk at that point.
        void deleteRecursive(File parent) {
            try {
                if (parent.isDirectory()) {
                    for (File child : parent.listFiles()) {
                        deleteRecursive(child);
                    }
                }

                parent.delete();
            } catch (Exception e) {
                Log.e(TAG, "deleteFile", e);
            }
        }

        private ParcelFileDescriptor loadImageThumbnail(String filePath,
                                                        Point sizeHint) {
            // Files not indexed by the MediaStore are decoded directly.
            int id = Utility.getMediaStoreId(FileDualAppsService.this, filePath);
            // An id of -1 means the media store has no row for the file.
            if (id == -1) {
                return loadBitmapThumbnail(filePath, sizeHint);
            }

            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                    getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            // With no cached mini thumbnail, getThumbnail asks the media store to generate one,
            // and the query is repeated.
            if (cursor.getCount() == 0) {
                cursor.close();
                MediaStore.Images.Thumbnails.getThumbnail(
                        getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                        getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            // We couldn't find it through the MediaLibrary so load it as a bitmap.
            if (cursor.getCount() == 0) {
                cursor.close();
                return loadBitmapThumbnail(filePath, sizeHint);
            }

            // Opens the first row's thumbnail file read-only; the cursor is closed on every path
            // out.
            cursor.moveToFirst();
            try {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                final String data = cursor.getString(columnIndex);
                return getContentResolver().openFileDescriptor(Uri.fromFile(
                        new File(data)), "r");
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                cursor.close();
            }
        }

        private ParcelFileDescriptor loadVideoThumbnail(String path) {
            // createVideoThumbnail can return null; bitmapToFd then hands back an empty pipe.
            final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                    path, MediaStore.Images.Thumbnails.MINI_KIND);
            return bitmapToFd(bitmap);
        }

        private ParcelFileDescriptor loadBitmapThumbnail(String path, Point size) {
            // The size hint bounds the decode; an undecodable file returns null.
            final Bitmap bitmap = Utility.decodeSampledBitmap(path, size.x, size.y);
            if (bitmap == null) {
                return null;
            }
            return bitmapToFd(bitmap);
        }

        // Returns the read end of a pipe. The PNG is written on a new thread because a large image
        // would fill the pipe buffer and block here before the caller ever got the read end. The
        // thread closes the write end when done, which gives the reader end-of-stream, and then
        // recycles the bitmap.
        private ParcelFileDescriptor bitmapToFd(Bitmap bitmap) {
            final ParcelFileDescriptor[] fds;
            try {
                fds = ParcelFileDescriptor.createPipe();
            } catch (IOException e) {
                return null;
            }

            final FileOutputStream output = new FileOutputStream(fds[1].getFileDescriptor());

            if (bitmap != null) {
                new Thread(() -> {
                    bitmap.compress(
                            Bitmap.CompressFormat.PNG, 100,
                            output);
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    bitmap.recycle();
                }).start();
            } else {
                // Nothing is written: closing the write end lets the reader see the end at once.
                try {
                    fds[1].close();
                } catch (IOException e) {
                    // ignore
                }
            }

            return fds[0];
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding arms the idle timer, so an unused binding still ends after TIMEOUT.
        resetSuicideTask();
        return mStub;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending shutdown so it cannot run after destruction.
        mHandler.removeCallbacks(mSuicideTask);
        super.onDestroy();
        Log.d(TAG, "destroyed");
    }

    /**
     * Only a leading prefix is rewritten: "/dualapps_storage_root/DCIM/a.jpg" becomes the external
     * storage path followed by "/DCIM/a.jpg". Other paths pass through unchanged but are still
     * checked.
     */
    private String resolvePath(String path) {
        String resolved = path;
        if (path.startsWith("/dualapps_storage_root/")) {
            resolved = path.replaceFirst("/dualapps_storage_root/",
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
        }
        ensureInsideStorageRoot(new File(resolved));
        return resolved;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator test
     * stops a sibling from passing: with root "/r", "/r/x" and "/r" itself pass, but "/r2/x" is
     * rejected.
     */
    private void ensureInsideStorageRoot(File file) {
        try {
            final String root = Environment.getExternalStorageDirectory().getCanonicalPath();
            final String target = file.getCanonicalPath();
            if (!target.equals(root) && !target.startsWith(root + File.separator)) {
                throw new SecurityException("Path is outside of storage root: " + file);
            }
        } catch (IOException e) {
            // A path that cannot be canonicalized is also rejected with SecurityException.
            throw new SecurityException("Cannot resolve path: " + file);
        }
    }

    /**
     * Removing the pending task before posting a new one keeps exactly one shutdown scheduled,
     * always TIMEOUT after the latest call.
     */
    private void resetSuicideTask() {
        mHandler.removeCallbacks(mSuicideTask);
        mHandler.postDelayed(mSuicideTask, TIMEOUT);
    }

    private void suicide() {
        mHandler.removeCallbacks(mSuicideTask);
        ((DualAppsApplication) getApplication()).unbindFileDualAppsService();
        stopSelf();
    }
}
