/*
 * Holds the metadata of one document as read from a DocumentsContract cursor row, and carries it
 * across a Parcel. fromUri queries a single document and hands its first row to fromCursor, which
 * copies the seven columns. getUri turns authority and documentId back into a document Uri.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.obritra.dualapps.modules.storages.base;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;

/**
 * One document, read from the DocumentsContract columns.
 */
public class DocumentInfo implements Parcelable {
    /**
     * Not a cursor column: fromCursor takes it from the caller, and getUri needs it together with
     * documentId.
     */
    public String authority;
    public String documentId;
    public String mimeType;
    public String displayName;
    public int flags;
    public long size;
    public long lastModified;

    public DocumentInfo() {
    }

    public static DocumentInfo fromUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        // The cursor is closed on every path, including the throw below; a null cursor is simply
        // not closed by try-with-resources.
        try (Cursor cursor = resolver.query(uri, null, (Bundle) null, null)) {
            // A null cursor or one with no rows means the provider has nothing for the uri, so
            // callers get FileNotFoundException rather than an empty DocumentInfo.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("Missing details for " + uri);
            }
            return fromCursor(uri.getAuthority(), cursor);
        }
    }

    public static DocumentInfo fromCursor(String authority, Cursor cursor) {
        DocumentInfo doc = new DocumentInfo();
        doc.authority = authority;
        doc.documentId = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
        doc.mimeType = cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE));
        doc.displayName = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME));
        doc.flags = cursor.getInt(cursor.getColumnIndex(Document.COLUMN_FLAGS));
        doc.size = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_SIZE));
        doc.lastModified = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
        return doc;
    }

    public boolean isDirectory() {
        // Compared from the constant's side, so a null mimeType reads as a file.
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public Uri getUri() {
        return DocumentsContract.buildDocumentUri(authority, documentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        // The order of these writes is the wire format: createFromParcel reads the same seven
        // fields in the same order, so adding a field means changing both.
        dest.writeString(authority);
        dest.writeString(documentId);
        dest.writeString(mimeType);
        dest.writeString(displayName);
        dest.writeInt(flags);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(Parcel in) {
            DocumentInfo doc = new DocumentInfo();
            doc.authority = in.readString();
            doc.documentId = in.readString();
            doc.mimeType = in.readString();
            doc.displayName = in.readString();
            doc.flags = in.readInt();
            doc.size = in.readLong();
            doc.lastModified = in.readLong();
            return doc;
        }

        @Override
        public DocumentInfo[] newArray(int size) {
            return new DocumentInfo[size];
        }
    };
}
