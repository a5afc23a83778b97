/*
 * Tests the screen that manages contacts copied into the profile: listing, showing the empty
 * state, adding by picking existing contacts or creating a new one, and deleting after
 * confirmation. Each test adds contacts through mResolver, opens the manager, and then waits for
 * conditions, because the contact service reports back asynchronously. Copies made by the manager
 * are read back through copies() as source id and phone, so a test can tell them apart from the
 * contacts they came from.
 */
package com.obritra.dualapps.modules.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ContactsManagerActivity;
import com.obritra.dualapps.modules.contacts.activities.ContactsPickerActivity;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.modules.contacts.ui.ContactsManagerFragment;
import com.obritra.dualapps.modules.contacts.util.Constants;
import com.obritra.dualapps.modules.contacts.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsManagerActivityTest extends ContactsTestBase {

    @Test
    public void listsProfileContacts() {
        // "alice" is added after "Bob" but listed first, so ordering ignores case.
        addContact("Bob", "222");
        addContact("alice", "111");
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> names(manager).equals(Arrays.asList("alice", "Bob")));
    }

    @Test
    public void registersAgainWithTheServiceThatReplacesADeadOne() {
        addContact("Ann", "1");
        // Every call on this service throws DeadObjectException. The list can only fill if the
        // manager registers with the service that takes its place.
        DualAppsApplication.self().setContactService((IContactDualAppService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IContactDualAppService.class},
                (proxy, method, args) -> {
                    throw new DeadObjectException();
                }));
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> names(manager).equals(Collections.singletonList("Ann")));
    }

    @Test
    public void emptyListShowsEmptyView() {
        ContactsManagerActivity manager = openManager();
        // The empty view stub is no longer in the tree once inflated, so a null lookup means the
        // empty view has been put in place.
        waitUntil(() -> manager.findViewById(R.id.empty_layout_stub) == null);
        ArrayList<View> found = new ArrayList<>();
        manager.getWindow().getDecorView().findViewsWithText(found,
                manager.getString(R.string.no_contacts), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
        assertTrue(names(manager).isEmpty());

        // A list whose view is made anew, as on return from the back stack, inflates its own.
        FragmentManager fragments = manager.getSupportFragmentManager();
        Fragment list = new ContactsManagerFragment();
        fragments.beginTransaction().add(android.R.id.content, list).commitNow();
        fragments.beginTransaction().detach(list).commitNow();
        fragments.beginTransaction().attach(list).commitNow();
        shadowIdle();
        // After detach and attach the fragment builds a new view, which must inflate its own empty
        // view rather than rely on the activity's.
        assertNull(list.getView().findViewById(R.id.empty_layout_stub));
    }

    @Test
    public void addExistingCopiesPickedContacts() {
        long alice = addContact("Alice", "111");
        long bob = addContact("Bob", "222");
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> names(manager).size() == 2);

        shadowOf(manager).clickMenuItem(R.id.menu_add);
        // Choosing "existing" should start the picker activity, which is then built from that same
        // intent.
        chooseAddOption(AddOption.EXISTING);
        Intent pick = nextStarted(manager, i -> i.getComponent() != null && i.getComponent()
                .getClassName().equals(ContactsPickerActivity.class.getName()));
        ContactsPickerActivity picker =
                Robolectric.buildActivity(ContactsPickerActivity.class, pick).setup().get();
        waitUntil(() -> names(picker).equals(Arrays.asList("Alice", "Bob")));
        // A long click starts selection with Alice, and a plain click on Bob then adds him to the
        // selection.
        assertTrue(row(picker, "Alice").performLongClick());
        row(picker, "Bob").performClick();
        picker.findViewById(R.id.button_action).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result goes back to the manager as if the system returned it.
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        // Four rows: the two originals plus their two copies.
        waitUntil(() -> names(manager).size() == 4);
        assertEquals(Arrays.asList(alice + ":111", bob + ":222"), copies());
    }

    @Test
    public void addsPickedContactsInBatchesOfTen() throws RemoteException {
        // 24 contacts are made and the last is deleted, so 23 ids remain valid while all 24 are
        // passed to the copy step.
        long[] ids = new long[24];
        for (int i = 0; i < ids.length; i++) ids[i] = addContact("C" + i, "" + i);
        // The last one is deleted before it is copied.
        mResolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, ids[23]), null, null);
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> names(manager).size() == 23);
        AtomicInteger batches = new AtomicInteger();
        // The -1 argument is passed through to the service as is. This callback only counts ADDED
        // messages, one for each batch stored.
        DualAppsApplication.self().getContactService().registerCallback(-1,
                new IContactDualAppsCallback.Stub() {
                    @Override
                    public void callback(List<Contact> contactList) {
                    }

                    @Override
                    public void callbackAction(int action, List<RawContact> rawContactList) {
                        if (action == Constants.ADDED_MESSAGE) batches.incrementAndGet();
                    }
                });

        // Delivers the picker's result directly to the fragment, with request code 1111, bypassing
        // the picker screen.
        manager.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment)
                .onActivityResult(1111, Activity.RESULT_OK,
                        new Intent().putExtra(Constants.EXTRA_IDS, ids));
        waitUntil(() -> copies().size() == 23);
        // 23 copies in batches of ten make 10 + 10 + 3, which is three ADDED messages. The deleted
        // id adds nothing.
        assertEquals(3, batches.get());
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI, null, "sourceid IS NOT NULL",
                null, null)) {
            // Only the copies carry a sourceid, so exactly 23 raw contacts have one.
            assertEquals(23, c.getCount());
        }
    }

    @Test
    public void createNewCopiesTheEditorsContact() {
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> manager.findViewById(R.id.empty_layout_stub) == null);

        shadowOf(manager).clickMenuItem(R.id.menu_add);
        // Choosing "new" should open the contacts editor through an INSERT of the contacts type.
        chooseAddOption(AddOption.NEW);
        Intent insert = nextStarted(manager, i -> Intent.ACTION_INSERT.equals(i.getAction()));
        assertEquals(Contacts.CONTENT_TYPE, insert.getType());
        // The contacts editor saves the contact and returns its Uri.
        long eve = addContact("Eve", "555");
        shadowOf(manager).receiveResult(insert, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, eve)));

        // Eve appears twice, once as the saved contact and once as the copy made from the returned
        // URI.
        waitUntil(() -> names(manager).equals(Arrays.asList("Eve", "Eve")));
        assertEquals(Collections.singletonList(eve + ":555"), copies());
    }

    @Test
    public void deleteRemovesSelectedAfterConfirmation() {
        addContact("Ann", "1");
        addContact("Ben", "2");
        addContact("Cat", "3");
        ContactsManagerActivity manager = openManager();
        waitUntil(() -> names(manager).size() == 3);

        // A long click selects one row. Back then leaves selection mode and hides the checkboxes.
        assertTrue(row(manager, "Ann").performLongClick());
        shadowIdle();
        TextView selected = manager.findViewById(R.id.selected_view);
        assertEquals("1 selected", selected.getText().toString());
        manager.onBackPressed();
        assertFalse(checkbox(manager, "Ann").isShown());

        assertTrue(row(manager, "Ann").performLongClick());
        // Select all marks all three rows and checks its own box.
        manager.findViewById(R.id.select_all_container).performClick();
        shadowIdle();
        assertEquals("3 selected", selected.getText().toString());
        assertTrue(((CheckBox) manager.findViewById(R.id.select_all_checkbox)).isChecked());
        assertTrue(checkbox(manager, "Cat").isChecked());

        // Deleting needs confirmation, given through the positive button of the latest dialog.
        manager.findViewById(R.id.button_action).performClick();
        shadowIdle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, the rows, the selection bar and the empty view must all have updated.
        waitUntil(() -> names(manager).isEmpty() && !selected.isShown()
                && manager.findViewById(R.id.empty_layout_stub) == null);
        assertTrue(Utils.getContacts(mResolver).isEmpty());
    }

    /**
     * Each ordinal equals the option's position in the add dialog, NEW first and EXISTING second,
     * so the constants must follow the dialog's order.
     */
    private enum AddOption { NEW, EXISTING }

    /**
     * Idles so the dialog is showing, clicks the row at the option's position, then idles again so
     * the started activity is queued.
     */
    private static void chooseAddOption(AddOption option) {
        shadowIdle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option.ordinal(), option.ordinal());
        shadowIdle();
    }

    private static CheckBox checkbox(Activity activity, String name) {
        return row(activity, name).findViewById(R.id.checkbox);
    }

    /**
     * Calls waitUntil with a condition that is already met, so it returns after its first pass.
     */
    private static void shadowIdle() {
        waitUntil(() -> true);
    }
}
