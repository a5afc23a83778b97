/*
 * Compares an old and a new contact list for DiffUtil. Items are matched by id, and a matched pair
 * counts as unchanged only if equals() holds.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.support.v7.util.DiffUtil;

import com.obritra.dualapps.modules.contacts.model.Contact;

import java.util.List;

public class DiffCallback extends DiffUtil.Callback {

    private List<Contact> mOldContacts;
    private List<Contact> mNewContacts;

    public DiffCallback(List<Contact> oldContacts, List<Contact> newContacts) {
        mOldContacts = oldContacts;
        mNewContacts = newContacts;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so DiffUtil never indexes into it.
        return mOldContacts != null ? mOldContacts.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return mNewContacts != null ? mNewContacts.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // The same id with different fields is reported as a change of one item, not as a removal
        // plus an insertion.
        return mOldContacts.get(oldItemPosition).getId() == mNewContacts.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldContacts.get(oldItemPosition).equals(mNewContacts.get(newItemPosition));
    }
}
