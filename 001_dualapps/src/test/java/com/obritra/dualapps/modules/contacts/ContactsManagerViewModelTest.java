/*
 * Checks the selection rules of ContactsManagerViewModel on a two-contact list in edit mode.
 * Select-all tracks whether every listed contact is selected, and clearing the last selection ends
 * edit mode. Each test gets its model from editing(), which loads the list, runs the main looper,
 * and only then turns editing on.
 */
package com.obritra.dualapps.modules.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.ui.ContactsManagerViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerViewModelTest {
    /**
     * Ann and Ben have ids 1 and 2, and those ids are what the selected set holds.
     */
    private final Contact mAnn = new Contact(1, "Ann", null, 0, null, "1");
    private final Contact mBen = new Contact(2, "Ben", null, 0, null, "2");

    private ContactsManagerViewModel editing() {
        ContactsManagerViewModel model = new ContactsManagerViewModel();
        model.setContacts(new ArrayList<>(Arrays.asList(mAnn, mBen)));
        // Runs the pending main-looper tasks so anything setContacts posted there takes effect
        // before edit mode is turned on.
        shadowOf(Looper.getMainLooper()).idle();
        model.setEdit(true);
        return model;
    }

    @Test
    public void selectAllFollowsTheWholeList() {
        ContactsManagerViewModel model = editing();
        model.toggleSelectAll();
        // Selecting all fills the set with both ids, {1, 2}.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), model.getSelectedContacts().getValue());
        assertTrue(model.isSelectAll());

        // Deselecting Ben leaves {1}, one of two, so select-all reads false; selecting him again
        // restores it.
        model.toggleSelectContact(mBen);
        assertFalse(model.isSelectAll());
        model.toggleSelectContact(mBen);
        assertTrue(model.isSelectAll());

        model.toggleSelectAll();
        // Toggling select-all off leaves no selection value at all (null), not an empty set.
        assertNull(model.getSelectedContacts().getValue());
        assertFalse(model.isSelectAll());

        // A removed contact leaves the whole list too: the one left is all of it.
        model.removeContact(mBen);
        model.toggleSelectContact(mAnn);
        assertTrue(model.isSelectAll());
    }

    @Test
    public void deselectingTheLastContactLeavesEditMode() {
        ContactsManagerViewModel model = editing();
        model.toggleSelectContact(mAnn);
        assertEquals(1, model.getSelectedCount());

        // Deselecting the only selected contact drops the count to 0 and turns edit mode off in
        // the same step.
        model.toggleSelectContact(mAnn);
        assertFalse(model.isEdit());
        assertEquals(0, model.getSelectedCount());
    }
}
