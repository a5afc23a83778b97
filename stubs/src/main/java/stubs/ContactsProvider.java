// Stands for the system contacts provider (authority com.android.contacts): a small SQLite store
// serving only the URIs, columns and selections the app uses. One raw contact per contact
// (contact _id = raw contact _id).
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACTS_FILTER = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int DATA = 5;
    private static final int RAW_ENTITIES = 6;
    private static final String LIMIT_PARAM = "android:query-arg-limit";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/filter_enterprise/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "raw_contact_entities", RAW_ENTITIES);
    }

    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
            + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
            + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
            + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT";
    private static final String DATA_SELECT = "d.data1, d.data2, d.data3, d.data4, d.data5,"
            + " d.data6, d.data7, d.data8, d.data9, d.data10, d.data11, d.data12, d.data13,"
            + " d.data14, d.data15, d.data_sync1, d.data_sync2, d.data_sync3, d.data_sync4";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With no database name, the store lives only in memory and is lost when the helper goes,
        // whereas the system provider keeps a file on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                        + " sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " starred INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                        + " data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ")");
                // In this stub display_name_alt equals display_name, the photo columns are always
                // NULL and lookup is just the _id as text. The system provider computes an
                // alternative name order and real lookup keys.
                db.execSQL("CREATE VIEW contacts AS SELECT _id, name AS display_name,"
                        + " name AS display_name_alt, UPPER(name) AS sort_key,"
                        + " NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri,"
                        + " CAST(_id AS TEXT) AS lookup, has_phone_number, starred,"
                        + " NULL AS phonetic_name, _id AS name_raw_contact_id FROM"
                        + " (SELECT r._id AS _id, r.starred AS starred,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id"
                        + " AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY n._id"
                        + " LIMIT 1) AS name,"
                        + " CAST(EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
                        + " AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS INTEGER)"
                        + " AS has_phone_number FROM raw_contacts r WHERE r.deleted = 0)");
                db.execSQL("CREATE VIEW raw_contact_entities AS SELECT r._id AS _id,"
                        + " r.contact_id, r.account_name, r.account_type, r.sourceid, r.deleted,"
                        + " r.starred, d._id AS data_id, d.mimetype, d.is_primary,"
                        + " d.is_super_primary, d.data_version, " + DATA_SELECT
                        + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS_FILTER:
                // The filter matches only substrings of display_name, while the system filter also
                // matches other contact data such as email addresses.
                selection = and(selection, "display_name LIKE ?");
                selectionArgs = append(selectionArgs, "%" + uri.getLastPathSegment() + "%");
                // fall through
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null,
                        sortOrder, uri.getQueryParameter(LIMIT_PARAM));
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null,
                        sortOrder);
            case RAW_ENTITIES:
                return db.query("raw_contact_entities", projection, selection, selectionArgs,
                        null, null, sortOrder != null ? sortOrder : "_id, data_id");
            default:
                throw new IllegalArgumentException("Unsupported query " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                // Each raw contact becomes its own contact, with contact_id equal to its own _id;
                // the system provider aggregates raw contacts instead.
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id=?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
            default:
                throw new IllegalArgumentException("Unsupported insert " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_ID) {
            throw new IllegalArgumentException("Unsupported delete " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] args = {String.valueOf(ContentUris.parseId(uri))};
        db.beginTransaction();
        try {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + " WHERE contact_id=?)", args);
            int count = db.delete("raw_contacts", "contact_id=?", args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the system provider supports updates.
        throw new UnsupportedOperationException("Unsupported update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the system provider returns the MIME type of contacts,
        // raw contacts and data.
        return null;
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] append(String[] args, String arg) {
        String[] out = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        out[out.length - 1] = arg;
        return out;
    }
}
