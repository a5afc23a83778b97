/*
 * Holds the contacts screen's state for one activity as LiveData, so fragments that observe it
 * stay in step and survive view recreation. Alongside the visible, possibly filtered list it keeps
 * mAllContacts, a snapshot of the unfiltered list that select-all and the select-all check use.
 * Selection rules live here: leaving edit mode clears the selection, and deselecting the last
 * contact leaves edit mode. Setters built on postValue may run off the main thread, while those
 * built on setValue must run on it.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;
import android.util.ArraySet;

import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.RawContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactsManagerViewModel extends ViewModel {
    private MutableLiveData<List<Contact>> mContacts = new MutableLiveData<>();
    private MutableLiveData<List<RawContact>> mRawContacts = new MutableLiveData<>();
    private MutableLiveData<Boolean> mEdit = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();
    private MutableLiveData<Boolean> mSelectAll = new MutableLiveData<>();
    private MutableLiveData<Integer> mShowProgressDialog = new MutableLiveData<>();
    private MutableLiveData<Set<Long>> mSelectedContacts = new MutableLiveData<>();
    private MutableLiveData<String> mSearchQuery = new MutableLiveData<>();
    private MutableLiveData<Boolean> mSearchMode = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoaded = new MutableLiveData<>();

    /**
     * Volatile because setContacts may replace it from another thread while the main thread reads
     * it for selection.
     */
    private volatile List<Contact> mAllContacts = new ArrayList<>();

    public LiveData<Boolean> getEdit() {
        return mEdit;
    }

    /**
     * Leaving edit mode resets the selection to null and clears select-all, so the next edit
     * session starts empty.
     */
    public void setEdit(boolean edited) {
        mEdit.setValue(edited);
        if (!edited) {
            mSelectedContacts.setValue(null);
            mSelectAll.setValue(false);
        }
    }

    public boolean isEdit() {
        return mEdit.getValue() != null && mEdit.getValue();
    }

    public boolean isEmpty() {
        return mContacts.getValue() == null || mContacts.getValue().isEmpty();
    }

    public LiveData<List<Contact>> getContacts() {
        return mContacts;
    }

    public void setContacts(List<Contact> contacts) {
        // The snapshot is replaced only when no search query is active, so filtered results never
        // overwrite it. It is a new list, as this may run on a binder thread while the main thread
        // walks the old one.
        if(TextUtils.isEmpty(mSearchQuery.getValue())) {
            mAllContacts = contacts != null ? new ArrayList<>(contacts) : new ArrayList<>();
        }
        // postValue delivers later on the main thread. If several lists are posted before
        // delivery, observers see only the last one.
        mContacts.postValue(contacts);
    }

    /**
     * Edits the current list in place and sets it again, which is what notifies observers; must
     * run on the main thread.
     */
    public void removeContact(Contact contact) {
        List<Contact> contacts = mContacts.getValue();
        if(contacts != null) {
            contacts.remove(contact);
            mContacts.setValue(contacts);
        }
        mAllContacts.remove(contact);
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public void setLoading(boolean isLoading) {
        mLoading.postValue(isLoading);
    }

    public LiveData<Boolean> getSelectAll() {
        return mSelectAll;
    }

    public void setSelectAll(boolean selected) {
        mSelectAll.setValue(selected);
    }

    public boolean isSelectAll() {
        return mSelectAll.getValue() != null && mSelectAll.getValue();
    }

    public void toggleSelectAll() {
        if (isSelectAll()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public int getSelectedCount() {
        return mSelectedContacts.getValue() != null ? mSelectedContacts.getValue().size() : 0;
    }

    /**
     * Ids come from the unfiltered snapshot. With 10 contacts and a search showing 3 of them,
     * select-all selects all 10.
     */
    private void selectAll() {
        mSelectAll.setValue(true);
        Set<Long> selectedIds = new ArraySet<>();
        if(mAllContacts != null) {
            mAllContacts.forEach(contact -> selectedIds.add(contact.getId()));
        }
        mSelectedContacts.setValue(selectedIds);
    }

    /**
     * Null, not an empty set, stands for no selection.
     */
    private void deselectAll() {
        mSelectAll.setValue(false);
        mSelectedContacts.setValue(null);
    }

    public LiveData<Set<Long>> getSelectedContacts() {
        return mSelectedContacts;
    }

    public void setSelectedContacts(Set<Long> contacts) {
        mSelectedContacts.setValue(contacts);
    }

    public LiveData<List<RawContact>> getRawContacts() {
        return mRawContacts;
    }

    public void setRawContacts(List<RawContact> rawContacts) {
        mRawContacts.postValue(rawContacts);
    }

    /**
     * The set is changed in place and then set again to notify observers. With 5 of 5 selected and
     * select-all on, deselecting one leaves 4 and turns select-all off. Deselecting the only
     * remaining contact calls setEdit(false), which leaves edit mode.
     */
    public void toggleSelectContact(Contact contact) {
        Set<Long> selectedIds = mSelectedContacts.getValue();
        if (selectedIds == null) {
            selectedIds = new ArraySet<>();
        }
        if (selectedIds.contains(contact.getId())) {
            selectedIds.remove(contact.getId());
            if(isSelectAll()) {
                mSelectAll.setValue(false);
            }
            if(selectedIds.isEmpty()) {
                setEdit(false);
            } else {
                mSelectedContacts.setValue(selectedIds);
            }
        } else {
            selectedIds.add(contact.getId());
            mSelectedContacts.setValue(selectedIds);
            if(mAllContacts != null) {
                // Compared with the unfiltered snapshot: with 5 contacts, selecting the fifth
                // turns select-all on. The zero check keeps an empty set from matching an empty
                // snapshot.
                if (selectedIds.size() == mAllContacts.size() && selectedIds.size() != 0) {
                    mSelectAll.setValue(true);
                } else if(isSelectAll()) {
                    mSelectAll.setValue(false);
                }
            } else if(isSelectAll()) {
                mSelectAll.setValue(false);
            }
        }
    }

    public LiveData<Integer> getShowProgressDialog() {
        return mShowProgressDialog;
    }

    public void setShowProgressDialog(int type) {
        mShowProgressDialog.setValue(type);
    }

    public boolean isProgressDialogShowing() {
        // Only positive types count as showing, matching how the list fragment shows and hides the
        // dialog.
        return mShowProgressDialog.getValue() != null && mShowProgressDialog.getValue() > 0;
    }

    public boolean isLoaded() {
        return mLoaded.getValue() != null && mLoaded.getValue();
    }

    public void setLoaded(boolean isLoaded) {
        // Posted, so isLoaded keeps its old value until the post is delivered on the main thread.
        mLoaded.postValue(isLoaded);
    }

    public LiveData<String> getSearchQuery() {
        return mSearchQuery;
    }

    public String getSearchQueryText() {
        return mSearchQuery.getValue();
    }

    public void setSearchQuery(String filterText) {
        // An equal query is ignored, so observers and the debounced search are not triggered
        // again. Null and an empty string count as different values.
        if(filterText != null && filterText.equals(getSearchQueryText())) {
            return;
        } else if(filterText == null && getSearchQueryText() == null) {
            return;
        }
        mSearchQuery.setValue(filterText);
    }

    public boolean isSearchMode() {
        return mSearchMode.getValue() != null && mSearchMode.getValue();
    }

    public void setSearchMode(boolean isSearchMode) {
        mSearchMode.setValue(isSearchMode);
    }
}
