/*
 * Contact-management screen built on ContactsListFragment. The options menu offers add and delete.
 * Add opens a dialog whose choice either launches the system contact editor or the in-app
 * ContactsPickerActivity, and onActivityResult turns either result into an id array for the host
 * Listener. Delete only switches the shared view model into edit mode; the bottom button then asks
 * for confirmation and passes the selected ids to the Listener.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ContactsPickerActivity;
import com.obritra.dualapps.utils.Log;

import java.util.Set;

public class ContactsManagerFragment extends ContactsListFragment implements View.OnClickListener, ConfirmDeleteDialogFragment.Listener, CompoundButton.OnCheckedChangeListener, AddContactDialogFragment.Listener {

    private static final String TAG = ContactsManagerFragment.class.getSimpleName();
    private static final String EXTRA_MULTI_PICK = "MULTI_PICK";
    private static final String CONTACT_PACKAGE = "com.vinsmart.contacts";
    private static final String CONTACT_TYPE = "vnd.android.cursor.dir/phone_v2";
    private static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";
    private static final int ADD_CONTACTS_REQUEST_CODE = 1111;
    private static final int INSERT_CONTACTS_REQUEST_CODE = 1112;
    /**
     * Kept apart from the base class's private listener. onAttach sets both when the host
     * implements this interface, which extends the base one.
     */
    private Listener mListener;

    public interface Listener extends ContactsListFragment.Listener {
        void addContacts(long[] contactIds);

        void deleteContacts(Set<Long> contacts);

        Uri addContact(long contactId);

        void deleteContact(long contactId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both items are hidden in edit mode, and delete is also hidden while the list is empty.
     * Before the view model is obtained, the items keep their menu defaults.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addMenu = menu.findItem(R.id.menu_add);
        MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
        if(mViewModel != null) {
            addMenu.setVisible(!mViewModel.isEdit());
            deleteMenu.setVisible(!mViewModel.isEdit() && !mViewModel.isEmpty());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                addContacts();
                break;
            case R.id.menu_delete:
                deleteContacts();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addContacts() {
        AddContactDialogFragment.show(getFragmentManager(), this);
    }

    private void deleteContacts() {
        // Only enters selection mode; contacts are removed later, from the bottom button and after
        // confirmation.
        mViewModel.setEdit(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ADD_CONTACTS_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                long[] contactIds = data.getLongArrayExtra("com.android.contacts.action.CONTACT_IDS");
                if (contactIds != null) {
                    Log.d(TAG, "contactIds: " + contactIds.length);
                    if (mListener != null) {
                        mListener.addContacts(contactIds);
                    }
                } else {
                    long contactId = data.getLongExtra("com.android.contacts.action.CONTACT_ID", -1);
                    Log.d(TAG, "contactId: " + contactId);
                    if (contactId != -1 && mListener != null) {
                        mListener.addContacts(new long[]{contactId});
                    }
                }
            }
        } else if (INSERT_CONTACTS_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                if (data.getData() != null) {
                    // Takes the numeric last path segment of the URI returned by the editor and
                    // passes it through the same addContacts path as picked contacts.
                    long rawContactId =  ContentUris.parseId(data.getData());
                    if (mListener != null) {
                        mListener.addContacts(new long[]{rawContactId});
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles the back button and the select-all row; this adds the bottom
        // action button.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.button_action:
                handleDeleteButtonClick();
                break;
        }
    }


    private void handleDeleteButtonClick() {
        ConfirmDeleteDialogFragment.show(getFragmentManager(), this);
    }

    @Override
    public void onDeleteConfirmed() {
        Log.d(TAG, "onDeleteConfirmed");
        if(mListener != null) {
            // Passes the selection as it stands when the user confirms.
            mListener.deleteContacts(mViewModel.getSelectedContacts().getValue());
        }
    }

    @Override
    public void onAddOptionSelected(int option) {
        if (option == AddContactDialogFragment.ACTION_CREATE_NEW) {
            onCreateNewContact();
        } else if (AddContactDialogFragment.ACTION_ADD_EXISTING == option) {
            onAddExistingContacts();
        }
    }

    private void onCreateNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Asks the editor to close after saving, so control and the result come back to
        // onActivityResult.
        intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
        startActivityForResult(intent, INSERT_CONTACTS_REQUEST_CODE);
    }

    private void onAddExistingContacts() {
        Intent intent = new Intent(getContext(), ContactsPickerActivity.class);
        startActivityForResult(intent, ADD_CONTACTS_REQUEST_CODE);
    }

    /**
     * This overload takes the subclass Listener and sets only this class's field; the base class's
     * field stays as onAttach left it.
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    protected @StringRes int getBottomActionTextRes() {
        return R.string.button_delete;
    }

}
