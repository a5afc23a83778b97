/*
 * Lists the contacts stored by the profile's contact service, and lets the user copy local
 * contacts into it or delete them. Loading, adding and deleting each run as a task whose
 * background step calls the service through getService, which may block while binding. The load
 * task itself returns nothing: the list arrives later through onCallback, and added or deleted
 * notifications trigger a fresh load. Edit mode, progress dialog type and the loaded list live in
 * ContactsManagerViewModel, which the fragment shares.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.ContactData;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.modules.contacts.ui.ContactsManagerFragment;
import com.obritra.dualapps.modules.contacts.ui.ContactsManagerViewModel;
import com.obritra.dualapps.modules.contacts.ui.ProgressDialogFragment;
import com.obritra.dualapps.modules.contacts.util.AddContactTask;
import com.obritra.dualapps.modules.contacts.util.Constants;
import com.obritra.dualapps.modules.contacts.util.DeleteTask;
import com.obritra.dualapps.modules.contacts.util.LoadTask;
import com.obritra.dualapps.modules.contacts.util.Utils;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ContactsManagerActivity extends BaseContactActivity implements ContactsManagerFragment.Listener,
        LoadTask.Listener, AddContactTask.Listener, DeleteTask.Listener {
    private static final String TAG = "ContactsManagerActivity";

    /**
     * Protected so the picker subclass can read and fill the same model.
     */
    protected ContactsManagerViewModel mViewModel;
    private LoadTask mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView and setTitle are hooks; the picker overrides both to reuse this onCreate.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.getNavigationIcon().setTint(Color.GRAY);
        setTitle(toolbar);
        setActionBar(toolbar);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mViewModel = ViewModelProviders.of(this).get(ContactsManagerViewModel.class);
    }

    protected void setContentView() {
        setContentView(R.layout.activity_contacts_manager);
    }

    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.dual_contact_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null in every case; it only asks the service to load, and the contacts come back
     * through onCallback.
     */
    private List<Contact> innerLoadContacts() {
        try {
            getService().loadAllContacts();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadContacts(String filter) {
        // The old task loses its listener before being cancelled, so a load still running cannot
        // report to this activity.
        if (mLoadTask != null) {
            mLoadTask.setListener(null);
            mLoadTask.cancel(true);
        }
        mLoadTask = new LoadTask();
        mLoadTask.setListener(this);
        mLoadTask.execute(filter);
    }

    private Uri writeContact(ContactData contact) {
        try {
            return getService().addContact(contact);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends contacts in batches of 10. For 25 ids that all resolve, the service sees 10, 10 and 5;
     * ids that resolve to no contact are skipped and do not count toward a batch.
     */
    private void innerAddContacts(long[] ids) {
        List<ContactData> contacts = new ArrayList<>();
        for (long id: ids) {
            ContactData contact = Utils.getContact(getContentResolver(), id);
            if (contact != null) {
                contacts.add(contact);
            }
            if (contacts.size() >= 10) {
                executeAdd(contacts);
                contacts.clear();
            }
        }
        if (contacts.size() > 0) {
            executeAdd(contacts);
        }
    }

    private void executeAdd(List<ContactData> contacts) {
        try {
            getService().addContacts(contacts);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addContacts(long[] ids) {
        AddContactTask addTask = new AddContactTask();
        addTask.setListener(this);
        addTask.execute(ids);
    }

    private Uri innerAddContact(long id) {
        ContactData contact = Utils.getContact(getContentResolver(), id);
        if (contact != null) {
            try {
                return getService().addContact(contact);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs on the caller's thread, unlike addContacts, and returns null when the id resolves to
     * nothing or the service call fails.
     */
    @Override
    public Uri addContact(long id) {
        return innerAddContact(id);
    }

    @Override
    public void deleteContacts(Set<Long> ids) {
        DeleteTask deleteTask = new DeleteTask();
        deleteTask.setListener(this);
        deleteTask.execute(ids);
    }

    private void innerDeleteContact(long id) {
        // Negative ids are ignored without touching the service.
        if (id < 0) {
            return;
        }
        try {
            getService().deleteContact(id);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Batches at most 499 ids per service call, since the size check comes before each add: 1000
     * ids go out as 499, 499 and 2. A null or empty set makes no call.
     */
    private void innerDeleteContacts(Set<Long> ids) {
        if (ids != null && ids.size() > 0) {
            List<Long> contacts = new ArrayList<>();
            for (long id: ids) {
                if (contacts.size() >= 499) {
                    executeDelete(contacts);
                    contacts.clear();
                }
                contacts.add(id);
            }
            if (contacts.size() > 0) {
                executeDelete(contacts);
            }
        }
    }
    private void executeDelete(List<Long> ids) {
        try {
            getService().deleteContactsList(ids);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteContact(long contactId) {
        innerDeleteContact(contactId);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: " + mViewModel.isProgressDialogShowing());
        // Back is ignored while an add or delete dialog shows, so the screen cannot close
        // mid-operation.
        if (mViewModel.isProgressDialogShowing()) {
            return;
        }

        // In edit mode the first back only leaves edit mode.
        if (mViewModel.isEdit()) {
            mViewModel.setEdit(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCallback(List<Contact> contactList) {
        Log.d(TAG, "onCallback, message: ");
        // A null list is published as an empty one. Both branches set loaded before the contacts
        // and clear loading last.
        if (contactList == null) {
            mViewModel.setLoaded(true);
            mViewModel.setContacts(Collections.emptyList());
            mViewModel.setLoading(false);
        } else {
            mViewModel.setLoaded(true);
            mViewModel.setContacts(contactList);
            mViewModel.setLoading(false);
        }
    }

    @Override
    public void onCallback(int action, List<RawContact> rawContactList) {
        Log.d(TAG, "onCallback, action: " + action);
        // Only add and delete notifications cause a reload; other actions are ignored here.
        if (action == Constants.ADDED_MESSAGE || action == Constants.DELETED_MESSAGE) {
            loadContacts(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running load; releaseService in the base class then drops the service
        // callback.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPreLoadExecute() {
        mViewModel.setLoading(true);
    }

    @Override
    public List<Contact> doInBackgroundForLoad(String filter) {
        return innerLoadContacts();
    }

    /**
     * Empty because the load task yields null; the list is published in onCallback.
     */
    @Override
    public void onPostLoadExecute(List<Contact> contacts) {
    }

    @Override
    public void onPreAddExecute() {
        mViewModel.setShowProgressDialog(ProgressDialogFragment.TYPE_ADD);
    }

    @Override
    public void doInBackgroundForAdd(long[]... ids) {
        // Only the first id array passed to the task is processed.
        if (ids != null && ids.length > 0) {
            innerAddContacts(ids[0]);
        }
    }

    @Override
    public void onPostAddExecute() {
        // 0 in place of a dialog type ends the add progress state.
        mViewModel.setShowProgressDialog(0);
        Log.d(TAG, "adding contacts, onPostExecute");
    }

    @Override
    public void onPreDeleteExecute() {
        mViewModel.setShowProgressDialog(ProgressDialogFragment.TYPE_DELETE);
    }

    @SafeVarargs
    @Override
    public final void doInBackgroundForDelete(Set<Long>... ids) {
        if (ids != null && ids.length > 0) {
            innerDeleteContacts(ids[0]);
        }
    }

    @Override
    public void onPostDeleteExecute() {
        mViewModel.setShowProgressDialog(0);
        // Leaves edit mode once the delete has finished.
        mViewModel.setEdit(false);
    }
}
