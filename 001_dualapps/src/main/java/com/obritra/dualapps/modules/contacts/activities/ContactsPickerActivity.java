/*
 * Lets the user pick local contacts that have a phone number, and returns the chosen ids as the
 * activity result. On creation it asks the profile service for its raw contacts, which arrive
 * through onCallback and are stored in the view model. Each load then queries the local provider
 * with the filter and the source ids of those raw contacts. Unlike the parent, the load task's own
 * result is what gets published.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.widget.Toolbar;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.modules.contacts.ui.ContactsPickerFragment;
import com.obritra.dualapps.modules.contacts.util.Constants;
import com.obritra.dualapps.modules.contacts.util.Utils;
import com.obritra.dualapps.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ContactsPickerActivity extends ContactsManagerActivity implements ContactsPickerFragment.Listener {
    private static String TAG = "ContactsPickerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The reply arrives as LIST_RAW_CONTACTS_MESSAGE through onCallback.
            getService().loadAllRawContacts();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_contacts_picker);
    }

    @Override
    protected void setTitle(@NonNull Toolbar toolbar) {
        toolbar.setTitle(R.string.pick_contact_title);
    }

    @Override
    public List<Contact> doInBackgroundForLoad(String filter) {
        return innerLoadContacts(filter);
    }

    private List<Contact> innerLoadContacts(String filter) {
        // If the raw contacts have not arrived yet, null is passed on in place of a list of source
        // ids.
        List<RawContact> rawContacts = mViewModel.getRawContacts().getValue();
        List<Long> sourceIds = rawContacts != null ? rawContacts.stream().map(RawContact::getSourceId).collect(Collectors.toList()) : null;
        return Utils.getContactsWithPhone(getContentResolver(), sourceIds, filter);
    }

    @Override
    public void onPostLoadExecute(List<Contact> contacts) {
        // Publishes the task's own result, since this variant reads local contacts rather than
        // waiting for the service.
        mViewModel.setLoaded(true);
        mViewModel.setContacts(contacts);
        mViewModel.setLoading(false);
    }

    @Override
    public void onPick(long contactId) {
        Intent intent = new Intent();
        // A single pick returns one id under CONTACT_ID; the set variant below returns an array
        // under CONTACT_IDS.
        intent.putExtra("com.android.contacts.action.CONTACT_ID", contactId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPick(Set<Long> ids) {
        Intent intent = new Intent();
        intent.putExtra("com.android.contacts.action.CONTACT_IDS", convertLongSetToLongArray(ids));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Unboxes in the set's iteration order, for example a set holding 3 and 7 gives a two-element
     * array of 3 and 7.
     */
    private static long[] convertLongSetToLongArray(@NonNull Set<Long> longSet) {
        Long[] boxed = longSet.toArray(new Long[0]);
        long[] result = new long[boxed.length];
        for (int i = 0; i < boxed.length; i++) {
            result[i] = boxed[i];
        }
        return result;
    }

    /**
     * Replaces the parent's reload on add or delete; here only the raw contact list is handled.
     */
    @Override
    public void onCallback(int action, List<RawContact> rawContactList) {
        Log.d(TAG, "onCallback, action: " + action);
        if (action == Constants.LIST_RAW_CONTACTS_MESSAGE) {
            mViewModel.setRawContacts(rawContactList);
        }
    }
}
