package com.obritra.dualapps.modules.contacts.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obritra.dualapps.modules.contacts.util.Utils;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data rows of one contact, grouped by MIME type, to copy it into another contacts store.
 * The copy is a raw contact of Utils.ACCOUNT whose SOURCE_ID is the source contact id.
 */
public class ContactData implements Parcelable {
    private static final String TAG = "ContactData";

    private final long mContactId;
    private final Map<String, List<ContentValues>> mData;

    private ContactData(long contactId, Map<String, List<ContentValues>> data) {
        mContactId = contactId;
        mData = data;
    }

    /** The contact's rows, or null when it has none (a contact that is gone). */
    public static ContactData buildFrom(Map<String, List<ContentValues>> map, long contactId) {
        return map == null || map.isEmpty() ? null : new ContactData(contactId, map);
    }

    /**
     * Appends the raw contact insert and its data inserts to ops (a new list when null).
     */
    public ArrayList<ContentProviderOperation> constructInsertOperations(
            ArrayList<ContentProviderOperation> ops) {
        if (ops == null) {
            ops = new ArrayList<>();
        }
        int rawIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, Utils.ACCOUNT.name)
                .withValue(RawContacts.ACCOUNT_TYPE, Utils.ACCOUNT.type)
                .withValue(RawContacts.SOURCE_ID, String.valueOf(mContactId))
                .build());
        for (Map.Entry<String, List<ContentValues>> entry : mData.entrySet()) {
            // Group rows point at groups of the source store.
            if (GroupMembership.CONTENT_ITEM_TYPE.equals(entry.getKey())) continue;
            for (ContentValues source : entry.getValue()) {
                ContentValues values = new ContentValues(source);
                values.remove(Data._ID);
                values.remove(Data.DATA_VERSION);
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValues(values)
                        .withValueBackReference(Data.RAW_CONTACT_ID, rawIndex)
                        .build());
            }
        }
        return ops;
    }

    /**
     * Applies ops; returns the Uri of the first insert (the raw contact), or null on failure.
     */
    public Uri pushIntoContentResolver(ContentResolver resolver,
            ArrayList<ContentProviderOperation> ops) {
        try {
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return results.length > 0 ? results[0].uri : null;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "pushIntoContentResolver", e);
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mContactId);
        dest.writeInt(mData.size());
        for (Map.Entry<String, List<ContentValues>> entry : mData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeTypedList(entry.getValue());
        }
    }

    public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
        @Override
        public ContactData createFromParcel(Parcel in) {
            long contactId = in.readLong();
            Map<String, List<ContentValues>> map = new HashMap<>();
            for (int i = in.readInt(); i > 0; i--) {
                map.put(in.readString(), in.createTypedArrayList(ContentValues.CREATOR));
            }
            return new ContactData(contactId, map);
        }

        @Override
        public ContactData[] newArray(int size) {
            return new ContactData[size];
        }
    };
}
