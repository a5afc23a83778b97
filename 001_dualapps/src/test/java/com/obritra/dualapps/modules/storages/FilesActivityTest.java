/*
 * Drives FilesActivity against the shared storage, with the profile opened and roots loaded before
 * each test. The first test browses into and out of folders of the main storage, then moves one
 * file and copies another to the dual root. The second starts inside the dual share folder and
 * moves a file out through the dual-specific dialog. transfer holds the shared select,
 * choose-operation and confirm sequence, and reports which dialog and title appeared.
 */
package com.obritra.dualapps.modules.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.activities.FilesActivity;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.swipe.SwipeHelperExtension;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class FilesActivityTest extends StorageTestBase {
    /**
     * Loaded in connect; index 0 is the dual root and index 1 the primary.
     */
    private List<RootInfo> mRoots;

    @Before
    public void connect() {
        openProfile();
        mRoots = loadRoots();
    }

    /** Selects the file, opens the dialog of the operation, confirms; returns what the dialog showed. */
    private String transfer(FilesActivity files, String name, int button) {
        // A long click selects the row and shows the selection bar, whose move and copy buttons
        // open the destination dialog.
        row(files, name).performLongClick();
        assertEquals(View.VISIBLE, files.findViewById(R.id.selectionBar).getVisibility());
        files.findViewById(button).performClick();
        // Runs the main looper so the dialog's fragment transaction commits before it is looked up
        // by the tag "destination".
        shadowOf(Looper.getMainLooper()).idle();
        Fragment directory = files.getFragmentManager().findFragmentById(R.id.container);
        DialogFragment dialog = (DialogFragment) directory.getChildFragmentManager().findFragmentByTag("destination");
        // The dialog class name and its title, e.g. "DestinationChooserFragment: Move", tell which
        // destination dialog opened and for which operation.
        String shown = dialog.getClass().getSimpleName() + ": " + text(dialog.getView(), R.id.tvTitle);
        // Confirms the dialog as shown; the asserts after each call show the file lands at the top
        // of the storage directory, the dual root's path.
        dialog.getView().findViewById(R.id.tvDone).performClick();
        return shown;
    }

    @Test
    public void browsesTheMainStorageAndMovesAndCopiesToTheDualRoot() throws Exception {
        write("Docs/a.txt", "A");
        write("Docs/b.txt", "B");
        write("Docs/Sub/c.txt", "C");
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class,
                new Intent(mApp, FilesActivity.class)).setup().get();
        waitUntil(() -> names(files).contains("Docs"));
        RecyclerView list = files.findViewById(R.id.list);
        // The list's first item decoration is the swipe helper.
        assertTrue(list.getItemDecorationAt(0) instanceof SwipeHelperExtension);

        row(files, "Docs").performClick();
        // names returns the list's toString, so expected values are written as strings like
        // "[a.txt, b.txt, Sub]".
        waitUntil(() -> names(files).equals("[a.txt, b.txt, Sub]"));
        row(files, "Sub").performClick();
        waitUntil(() -> names(files).equals("[c.txt]"));
        // Back goes up one folder: from Sub to Docs here, and from Docs to the storage top level
        // at the end. Only from there does it finish the activity.
        files.onBackPressed();
        waitUntil(() -> names(files).equals("[a.txt, b.txt, Sub]"));
        assertEquals("Docs", text(files.getWindow().getDecorView(), R.id.tvFolder));

        assertEquals("DestinationChooserFragment: Move", transfer(files, "a.txt", R.id.btnMove));
        // The move takes a.txt out of Docs and puts it at the top of the storage directory.
        waitUntil(() -> names(files).equals("[b.txt, Sub]"));
        assertEquals("A", read("a.txt"));

        assertEquals("DestinationChooserFragment: Copy", transfer(files, "b.txt", R.id.btnCopy));
        // The copy completes in the background; waiting for b.txt to reach its one byte avoids
        // reading it early, and the original stays in Docs.
        waitUntil(() -> new File(mStorage, "b.txt").length() == 1);
        assertEquals("B", read("b.txt"));
        assertTrue(new File(mStorage, "Docs/b.txt").exists());

        files.onBackPressed();
        waitUntil(() -> names(files).contains("Docs"));
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void movesFromTheDualShareFolderWithItsOwnDialog() throws Exception {
        write("Share folder/s.txt", "S");
        State state = new State();
        // A State whose stack root is the dual root opens the activity in that root, whose listing
        // here is the share folder's one file.
        state.stack.changeRoot(mRoots.get(0));
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class,
                new Intent(mApp, FilesActivity.class).putExtra("state", state)).setup().get();
        waitUntil(() -> names(files).equals("[s.txt]"));

        // Moving from the dual side opens DestinationMoveDualFilesFragment, titled "Move files",
        // and s.txt ends up at the top of the storage directory.
        assertEquals("DestinationMoveDualFilesFragment: Move files", transfer(files, "s.txt", R.id.btnMove));
        waitUntil(() -> names(files).equals("[]"));
        assertEquals("S", read("s.txt"));
    }
}
