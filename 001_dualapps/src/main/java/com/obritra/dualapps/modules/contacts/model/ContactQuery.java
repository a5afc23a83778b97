/*
 * Holds the single column list used when querying contacts. It is a constant holder that is never
 * instantiated.
 */
package com.obritra.dualapps.modules.contacts.model;

import android.provider.ContactsContract.Contacts;

/**
 * Projection of the contacts lists; Utils reads its columns by position.
 */
public final class ContactQuery {
    /**
     * Adding a column at the end keeps every position. Inserting or moving one shifts all later
     * indexes; for example, a new column before PHOTO_ID moves it from 4 to 5.
     */
    public static final String[] CONTACT_PROJECTION_PRIMARY = new String[]{
            Contacts._ID,                       // 0
            Contacts.DISPLAY_NAME_PRIMARY,      // 1
            Contacts.DISPLAY_NAME_ALTERNATIVE,  // 2
            Contacts.SORT_KEY_PRIMARY,          // 3
            Contacts.PHOTO_ID,                  // 4
            Contacts.PHOTO_URI,                 // 5
            Contacts.LOOKUP_KEY,                // 6
            Contacts.HAS_PHONE_NUMBER,          // 7
            Contacts.STARRED,                   // 8
            Contacts.PHONETIC_NAME,             // 9
            Contacts.NAME_RAW_CONTACT_ID,       // 10
            Contacts.PHOTO_THUMBNAIL_URI,       // 11
    };

    /**
     * The private constructor means only the static array is used.
     */
    private ContactQuery() {
    }
}
