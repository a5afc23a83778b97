/*
 * Reads and writes contacts through a ContentResolver against the Android contacts provider. Full
 * contact data is gathered per contact id by grouping every raw-contact data row by MIME type and
 * handing that map to ContactData. It is written back by letting ContactData build and apply
 * insert operations. Lighter Contact lists come from the aggregated contacts table, either all of
 * them or only those with a phone number, optionally filtered by a search string through the
 * provider's filter URI. Raw contacts not marked deleted are read as id and source-id pairs, and
 * the list queries return an empty list when the resolver yields a null cursor.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.ContactData;
import com.obritra.dualapps.modules.contacts.model.ContactQuery;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static final String ACCOUNT_TYPE = "Device";
    private static final String ACCOUNT_NAME = ACCOUNT_TYPE;
    public static final Account ACCOUNT = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);

    /**
     * The path filter_enterprise under Contacts.CONTENT_URI, which getContentUri picks on API 24
     * and later.
     */
    private static final Uri ENTERPRISE_CONTENT_FILTER_URI =
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "filter_enterprise");

    /**
     * Get contact data of all contacts from a content resolver
     *
     * @param resolver Content resolver
     */
    public static List<ContactData> getContactsData(ContentResolver resolver) {
        List<ContactData> list = new ArrayList<>();
        String[] idProjection = new String[]{ContactsContract.Contacts._ID};
        // Only ids are fetched here, and each contact's details cost one more query in getContact,
        // so N contacts mean N+1 queries.
        Cursor idCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, idProjection, null, null, null);
        if (idCursor == null)
            return list;
        try {
            while (idCursor.moveToNext()) {
                long id = idCursor.getLong(idCursor.getColumnIndex(ContactsContract.Contacts._ID));
                ContactData c = getContact(resolver, id);
                // Contacts for which getContact returns null are left out of the list.
                if (c != null)
                    list.add(c);
            }
        } finally {
            idCursor.close();
        }
        return list;
    }

    /**
     * Get contact data for a contact id from a content resolver
     *
     * @param resolver  Content resolver
     * @param contactId Contact id
     */
    @Nullable
    public static ContactData getContact(ContentResolver resolver, long contactId) {
        Uri rawContactUri = ContactsContract.RawContactsEntity.CONTENT_URI;

        // Selects every RawContactsEntity row of the raw contacts that belong to this contact id.
        // The iterator turns them into one Entity per raw contact, with its data rows as
        // sub-values.
        EntityIterator entityIterator = ContactsContract.RawContacts.newEntityIterator(resolver.query(rawContactUri, null, "contact_id=?",
                new String[]{String.valueOf(contactId)}, null));

        if (entityIterator == null) {
            return null;
        }

        Map<String, List<ContentValues>> map = new HashMap<>();
        while (entityIterator.hasNext()) {
            // Rows of all raw contacts are merged by MIME type: two phone rows from two raw
            // contacts land in one list under the phone MIME type.
            for (Entity.NamedContentValues namedContentValues : entityIterator.next().getSubValues()) {
                ContentValues contentValues = namedContentValues.values;
                String mimeType = contentValues.getAsString(ContactsContract.RawContacts.Data.MIMETYPE);
                // Rows without a MIME type cannot be keyed, so they are skipped.
                if (TextUtils.isEmpty(mimeType))
                    continue;

                List<ContentValues> subValues = map.get(mimeType);
                if (subValues == null) {
                    subValues = new ArrayList<>();
                    map.put(mimeType, subValues);
                }

                subValues.add(contentValues);
            }
        }
        entityIterator.close();
        // ContactData.buildFrom turns the per-MIME-type map into the result, which may be null.
        return ContactData.buildFrom(map, contactId);
    }

    /**
     * Write a list of contact data to a content resolver
     *
     * @param resolver Content Resolver
     * @param list     List of contact data
     */
    public static void writeContacts(ContentResolver resolver, List<ContactData> list) {
        if (list == null)
            return;

        // Each item is written in its own call, so if one write fails, the contacts before it in
        // the list are already written.
        for (ContactData data : list) {
            writeContact(resolver, data);
        }
    }

    /**
     * Write contact data to a content resolver
     *
     * @param resolver Content Resolver
     * @param data     Contact data
     * @return inserted raw contact uri
     */
    @Nullable
    public static Uri writeContact(ContentResolver resolver, ContactData data) {
        if (data == null)
            return null;
        return data.pushIntoContentResolver(resolver, data.constructInsertOperations(null));
    }

    /**
     * Get all contacts
     */
    public static List<Contact> getContacts(ContentResolver resolver) {
        List<Contact> contacts = new ArrayList<>();

        final String[] projection = ContactQuery.CONTACT_PROJECTION_PRIMARY;

        Uri uri = ContactsContract.Contacts.CONTENT_URI;

        final String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;

        // A limit of 100 rows is requested through the android:query-arg-limit query parameter, in
        // SORT_KEY_PRIMARY order.
        Cursor cursor = resolver.query(uri.buildUpon()
                        .appendQueryParameter("android:query-arg-limit", "100").build(),
                projection,
                null,
                null,
                sortOrder);

        if(cursor == null) {
            return contacts;
        }

        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, so indices 0, 1, 6 and 11 depend on the order of
                // ContactQuery.CONTACT_PROJECTION_PRIMARY.
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String photoUri = cursor.getString(11);
                cursor.getLong(4);
                cursor.getString(5);
                String key = cursor.getString(6);

                Contact contact = new Contact(id, name, photoUri, 0L, null, key);
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }

        return contacts;
    }

    /**
     * Get all raw contacts
     */
    public static List<RawContact> getRawContacts(ContentResolver resolver) {
        List<RawContact> rawContacts = new ArrayList<>();

        final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
        // Rows whose DELETED flag is 1 are excluded. With a null projection every column is
        // returned, and columns are looked up by name.
        final String NO_DELETED = ContactsContract.RawContacts.DELETED + " != 1" ;
        final Cursor cursor =  resolver.query(CONTENT_URI, null, NO_DELETED, null, null);
        Log.d("Utils", "getRawContacts, cursor: " + (cursor == null ? "null" : cursor.getCount()));
        if(cursor == null) {
            return rawContacts;
        }

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                long sourceId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID));

                RawContact contact = new RawContact(id, sourceId);
                rawContacts.add(contact);
            }
        } finally {
            cursor.close();
        }

        return rawContacts;
    }

    /**
     * Get contacts has phone
     */
    public static List<Contact> getContactsWithPhone(ContentResolver resolver, List<Long> rawIds, @Nullable String query) {
        List<Contact> contacts = new ArrayList<>();

        final String[] projection = ContactQuery.CONTACT_PROJECTION_PRIMARY;

        final StringBuilder selection = new StringBuilder();
        // The selection argument binds this to 1, so only contacts flagged as having a phone
        // number match.
        selection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?");

        // Exclude the given contact ids
        if (rawIds != null && !rawIds.isEmpty()) {
            selection.append(" AND ");
            selection.append(ContactsContract.Contacts._ID + " NOT IN (");
            selection.append(TextUtils.join(",", rawIds));
            selection.append(")");
        }

        final String[] selectionArgs = new String[]{String.valueOf(1)};

        Uri uri;
        // A null or empty query reads the plain contacts table. Anything else goes through the
        // filter URI, with the query as a path segment.
        if (TextUtils.isEmpty(query)) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else {

            // Build the base URI for searching and add the query as an encoded path segment.
            final Uri.Builder builder = getContentUri().buildUpon();
            appendSearchParameters(builder, query);
            uri = builder.build();
        }

        Log.d("Utils", "uri: " + uri);
        // Kick off the new query
        final Cursor cursor = resolver.query(uri, projection, selection.toString(), selectionArgs,
                ContactsContract.Contacts.SORT_KEY_PRIMARY);

        if(cursor == null) {
            return contacts;
        }

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                // Uses the same positional columns as getContacts, so this also depends on the
                // projection order.
                String photoUri = cursor.getString(11);
                String key = cursor.getString(6);

                Contact contact = new Contact(id, name, photoUri, 0L, null, key);
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }

        return contacts;
    }

    public static Uri getContentUri() {
        // API 24 and later use the filter_enterprise path, and older releases use
        // Contacts.CONTENT_FILTER_URI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ENTERPRISE_CONTENT_FILTER_URI;
        }
        return ContactsContract.Contacts.CONTENT_FILTER_URI;
    }

    private static void appendSearchParameters(Uri.Builder builder, String query) {
        // The search text becomes one encoded path segment, so spaces or slashes in it stay part
        // of the query.
        builder.appendPath(query); // Builder will encode the query
        // Searches the default directory and passes deferred_snippeting and searchFromMiddle as
        // "1" to the provider.
        builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                String.valueOf(ContactsContract.Directory.DEFAULT));
        builder.appendQueryParameter("deferred_snippeting", "1");
        builder.appendQueryParameter("searchFromMiddle", "1");
    }

}
