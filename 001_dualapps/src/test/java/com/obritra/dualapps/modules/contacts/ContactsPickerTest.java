/*
 * Drives ContactsPickerActivity against the fake contacts store set up by ContactsTestBase. The
 * first test shows that the picker lists only contacts with a phone that are not yet copied, and
 * that tapping a row finishes with that contact's id. The second shows that the search box filters
 * only after its text has stayed unchanged for 300 ms. Each test opens the manager first, so the
 * profile service is bound before the picker starts.
 */
package com.obritra.dualapps.modules.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.widget.EditText;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ContactsPickerActivity;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.ui.ContactsManagerViewModel;
import com.obritra.dualapps.modules.contacts.util.Constants;
import com.obritra.dualapps.modules.contacts.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ContactsPickerTest extends ContactsTestBase {

    /**
     * openManager returns only after the forwarder has delivered a pending cross-profile intent,
     * so the picker is built once the manager's load has reached the profile side.
     */
    private ContactsPickerActivity openPicker() {
        openManager();
        return Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
    }

    @Test
    public void listsPhoneContactsNotYetCopiedAndPicksOne() {
        long alice = addContact("Alice", "111");
        long bob = addContact("Bob", "222");
        // Carol has no phone row, and the id check below shows she is not listed.
        long carol = addContact("Carol", null);
        // Writes a copy of Bob into the store; the id check below shows the picker then leaves the
        // original Bob out.
        Utils.writeContact(mResolver, Utils.getContact(mResolver, bob));
        ContactsPickerActivity picker = openPicker();

        // The store is shared here, so Bob's copy is listed under its own id.
        waitUntil(() -> names(picker).equals(Arrays.asList("Alice", "Bob")));
        // Reads the ids behind the listed rows from the activity's view model, because the names
        // alone cannot tell Bob's copy from Bob.
        List<Long> ids = ViewModelProviders.of(picker).get(ContactsManagerViewModel.class)
                .getContacts().getValue().stream().map(Contact::getId)
                .collect(Collectors.toList());
        assertTrue(ids.contains(alice));
        assertFalse(ids.contains(bob) || ids.contains(carol));

        // Tapping a row ends the picker with RESULT_OK and the chosen contact id in
        // Constants.EXTRA_ID; -1 is only the test's default for a missing extra.
        row(picker, "Alice").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(alice, shadowOf(picker).getResultIntent().getLongExtra(Constants.EXTRA_ID, -1));
    }

    @Test
    public void typingFiltersOnceTheTextRestsFor300ms() throws InterruptedException {
        addContact("Adam", "1");
        addContact("Alice", "2");
        addContact("Bob", "3");
        ContactsPickerActivity picker = openPicker();
        List<String> all = Arrays.asList("Adam", "Alice", "Bob");
        waitUntil(() -> names(picker).equals(all));

        EditText search = picker.findViewById(R.id.search_view);
        // Timeline: "A" at 0 ms, "Al" at 200 ms, then another 200 ms of looper time plus 200 ms of
        // real time. The list must still be unfiltered, since "Al" has rested only 200 ms of
        // looper time.
        search.setText("A");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        search.setText("Al");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(200);
        waitUntil(() -> true);
        assertEquals(all, names(picker));

        // Another 100 ms brings the rest after "Al" to 300 ms, so the filter runs and leaves only
        // Alice; neither Adam nor Bob matches "Al".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> names(picker).equals(Arrays.asList("Alice")));
    }
}
