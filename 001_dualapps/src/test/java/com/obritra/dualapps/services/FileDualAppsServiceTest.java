/*
 * Exercises the profile's file service through its AIDL binder, the way a client would use it.
 * Each test binds through the application, then lists, reads, thumbnails, creates, renames and
 * deletes files under Robolectric's external storage directory. The tests also check that paths
 * outside that directory raise SecurityException, that clashing names get " (n)" suffixes, and
 * that the service stops itself once it has been idle for TIMEOUT. Before binding, the setup
 * installs the empty media store and serves the service through ServiceHost; it then idles the
 * main looper so that onServiceConnected has filled mFiles before any test body runs.
 */
package com.obritra.dualapps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.obritra.dualapps.DualAppsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubs.EmptyMediaStore;
import stubs.ServiceHost;

/** The profile's storage service, bound as ActionsProfileActivity binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileDualAppsServiceTest {
    /**
     * Robolectric's external storage directory; every path in these tests is built under it.
     */
    private File mRoot;
    /**
     * The instance returned by ServiceHost.serve, kept so that stopsItselfWhenIdle can ask its
     * shadow whether it stopped itself.
     */
    private FileDualAppsService mService;
    /**
     * The binder proxy set in onServiceConnected; it stays null until the main looper is idled in
     * bind.
     */
    private IFileDualAppsService mFiles;

    @Before
    public void bind() {
        EmptyMediaStore.install();
        mRoot = Environment.getExternalStorageDirectory();
        mService = ServiceHost.serve(FileDualAppsService.class);
        DualAppsApplication.self().bindFileDualAppsService(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mFiles = IFileDualAppsService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // Connection callbacks are posted to the main looper, so without this idle mFiles would
        // still be null when a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servesTheFilesOfExternalStorage() throws Exception {
        File docs = new File(mRoot, "Docs");
        assertTrue(docs.mkdir());
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File png = new File(docs, "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // "/dualapps_storage_root/" is an alias that the service resolves to the storage root: its
        // document id comes back as the root's absolute path. The next two listings of Docs, one
        // through the alias and one by real path, both see a.txt and p.png.
        Map<?, ?> rootMeta = mFiles.loadFileMeta("/dualapps_storage_root/");
        assertEquals(mRoot.getAbsolutePath(), rootMeta.get(Document.COLUMN_DOCUMENT_ID));
        assertEquals(2, mFiles.loadFiles("/dualapps_storage_root/Docs").size());
        assertEquals(2, mFiles.loadFiles(docs.getPath()).size());
        Map<?, ?> meta = mFiles.loadFileMeta(docs + "/a.txt");
        assertEquals("a.txt", meta.get(Document.COLUMN_DISPLAY_NAME));
        assertEquals("text/plain", meta.get(Document.COLUMN_MIME_TYPE));
        // 5 is the byte length of "hello" in UTF-8, and the map holds it as a Long, so the
        // expected value must be 5L, not 5.
        assertEquals(5L, meta.get(Document.COLUMN_SIZE));
        // The flags must be exactly delete plus thumbnail, so a PNG is reported as deletable and
        // thumbnailable with no other flags.
        assertEquals(Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_THUMBNAIL,
                mFiles.loadFileMeta(png.getPath()).get(Document.COLUMN_FLAGS));

        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(mFiles.openFile(docs + "/a.txt", "r"))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The 64x64 source is asked for a 32x32 thumbnail; a decoded width of 32 shows that the
        // image was scaled to the requested size.
        ParcelFileDescriptor thumbFd = mFiles.openThumbnail(png.getPath(), new Point(32, 32));
        // This host's pipe is a plain file: wait until the writing thread is done.
        long size = 0;
        // Polls the descriptor size every 100 ms, at most 50 times (about 5 s), and stops once two
        // reads in a row agree on a non-zero size.
        for (int i = 0; i < 50 && (size == 0 || size != thumbFd.getStatSize()); i++) {
            size = thumbFd.getStatSize();
            Thread.sleep(100);
        }
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(thumbFd)) {
            assertEquals(32, BitmapFactory.decodeStream(in).getWidth());
        }
        // A file that is not an image gives null instead of a descriptor.
        assertNull(mFiles.openThumbnail(docs + "/a.txt", new Point(32, 32)));

        // A "text/plain" request named "notes" gains the ".txt" extension, and the call returns
        // the new file's full path.
        String created = mFiles.createFile(docs.getPath(), "text/plain", "notes");
        assertEquals(docs + "/notes.txt", created);
        String renamed = mFiles.renameDocument(created, "kept.txt");
        assertEquals(docs + "/kept.txt", renamed);
        assertTrue(new File(renamed).exists() && !new File(created).exists());
        // Renaming onto a name that already exists in the folder (a.txt) returns null instead of
        // overwriting it.
        assertNull(mFiles.renameDocument(renamed, "a.txt"));

        assertTrue(mFiles.isChildOf(renamed, docs.getPath()));
        // isChildOf is directional: the root is not a child of Docs, although Docs is a child of
        // the root.
        assertFalse(mFiles.isChildOf(mRoot.getPath(), docs.getPath()));
        // Deleting a directory removes it together with its contents, and the call returns the
        // parent's absolute path, here the storage root.
        assertEquals(mRoot.getAbsolutePath(), mFiles.deleteFile(docs.getPath()));
        assertFalse(docs.exists());
    }

    @Test
    public void refusesPathsOutsideTheStorageRoot() throws Exception {
        // The three refused paths are a temp directory outside the root, a "../" path that climbs
        // out of the root, and a sibling whose name merely starts with the root's path (root +
        // "x"), which a plain string prefix test would let through.
        File outside = Files.createTempDirectory("outside").toFile();
        new File(mRoot, "in.txt").createNewFile();
        String[] paths = {outside.getPath(), mRoot + "/../" + outside.getName(), mRoot + "x"};
        for (String path : paths) {
            try {
                mFiles.loadFiles(path);
                fail("listed " + path);
            } catch (SecurityException expected) {
            }
        }
        try {
            // A new name holding "../" is refused as well, and the final assertion checks that the
            // source file was not moved.
            mFiles.renameDocument(mRoot + "/in.txt", "../escaped.txt");
            fail("renamed out of the root");
        } catch (SecurityException expected) {
        }
        assertTrue(new File(mRoot, "in.txt").exists());
    }

    @Test
    public void createKeepsExistingNamesApart() throws Exception {
        String root = mRoot.getPath();
        // Each clash builds on the previous candidate: the third "a" becomes "a (1) (2).txt", not
        // "a (2).txt". Directory names get no extension.
        assertEquals(root + "/a.txt", mFiles.createFile(root, "text/plain", "a"));
        assertEquals(root + "/a (1).txt", mFiles.createFile(root, "text/plain", "a"));
        assertEquals(root + "/a (1) (2).txt", mFiles.createFile(root, "text/plain", "a"));
        assertEquals(root + "/A", mFiles.createFile(root, Document.MIME_TYPE_DIR, "A"));
        assertEquals(root + "/A (1)", mFiles.createFile(root, Document.MIME_TYPE_DIR, "A"));
        assertTrue(new File(root, "A (1)").isDirectory());
    }

    @Test
    public void stopsItselfWhenIdle() throws Exception {
        // A ping must restart the idle countdown. After two stretches of TIMEOUT minus one second
        // with a ping between them, nearly 2×TIMEOUT has passed, yet the service still runs. One
        // more second reaches a full TIMEOUT since the ping, and the service stops itself.
        Duration almost = Duration.ofMillis(FileDualAppsService.TIMEOUT - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(almost);
        mFiles.ping();
        shadowOf(Looper.getMainLooper()).idleFor(almost);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(mService).isStoppedBySelf());
        // Stopping also unbinds the single connection made in bind.
        assertEquals(1, shadowOf(DualAppsApplication.self()).getUnboundServiceConnections().size());
    }
}
