/*
 * Message what-codes that tell contact-list, add, delete and raw-contact results apart, plus
 * intent extra keys for one contact id or several.
 */
package com.obritra.dualapps.modules.contacts.util;

public class Constants {

    public static final int LIST_CONTACTS_MESSAGE   = 0x2;
    public static final int ADDED_MESSAGE           = 0x3;
    public static final int DELETED_MESSAGE         = 0x4;
    public static final int LIST_RAW_CONTACTS_MESSAGE = 0x5;

    public static final String EXTRA_IDS = "com.android.contacts.action.CONTACT_IDS";
    public static final String EXTRA_ID = "com.android.contacts.action.CONTACT_ID";
}
