/*
 * Describes one root of a documents provider, read from a DocumentsContract root row, and
 * classifies it by authority and rootId. fromCursor and CREATOR both fill the stored fields and
 * then call deriveFields, because derivedIcon is never written to a Parcel and must be recomputed.
 * getUri rebuilds the root Uri that ProvidersCache compares roots by.
 */
package com.obritra.dualapps.modules.storages.base;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Root;

import com.obritra.dualapps.R;

/**
 * One root published by a documents provider.
 */
public class RootInfo implements Parcelable {
    public static final String AUTHORITY_DUAL = "com.obritra.dualapps.documents";
    public static final String AUTHORITY_STORAGE = "com.android.externalstorage.documents";

    public String authority;
    public String rootId;
    public String documentId;
    public String title;
    public int flags;
    /**
     * Drawable resource chosen from the authority; set only by deriveFields.
     */
    public int derivedIcon;

    public RootInfo() {
    }

    public static RootInfo fromCursor(String authority, Cursor cursor) {
        RootInfo root = new RootInfo();
        root.authority = authority;
        root.rootId = cursor.getString(cursor.getColumnIndex(Root.COLUMN_ROOT_ID));
        root.documentId = cursor.getString(cursor.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        root.title = cursor.getString(cursor.getColumnIndex(Root.COLUMN_TITLE));
        root.flags = cursor.getInt(cursor.getColumnIndex(Root.COLUMN_FLAGS));
        root.deriveFields();
        return root;
    }

    private void deriveFields() {
        // Any authority other than the dual one gets the storage icon, including roots of other
        // providers.
        derivedIcon = isDualApp() ? R.drawable.ic_root_dual : R.drawable.ic_root_storage;
    }

    public boolean isDualApp() {
        return AUTHORITY_DUAL.equals(authority);
    }

    public boolean isStorage() {
        return AUTHORITY_STORAGE.equals(authority);
    }

    public boolean isPrimary() {
        // Both checks are needed: a rootId of "primary" counts only under the storage authority.
        return isStorage() && "primary".equals(rootId);
    }

    public boolean isHome() {
        return isStorage() && "home".equals(rootId);
    }

    /**
     * Storage roots and the dual root are listed; roots of any other provider belong to a grid.
     */
    public boolean shouldAddToGrid() {
        // For example, a root of AUTHORITY_STORAGE gives false, and a root whose authority matches
        // neither constant gives true.
        return !isDualApp() && !isStorage();
    }

    public Uri getUri() {
        return DocumentsContract.buildRootUri(authority, rootId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        // Five fields in the order createFromParcel reads them; derivedIcon is left out and
        // rebuilt on the reading side.
        dest.writeString(authority);
        dest.writeString(rootId);
        dest.writeString(documentId);
        dest.writeString(title);
        dest.writeInt(flags);
    }

    public static final Creator<RootInfo> CREATOR = new Creator<RootInfo>() {
        @Override
        public RootInfo createFromParcel(Parcel in) {
            RootInfo root = new RootInfo();
            root.authority = in.readString();
            root.rootId = in.readString();
            root.documentId = in.readString();
            root.title = in.readString();
            root.flags = in.readInt();
            // Without this call derivedIcon would stay 0 after unparceling.
            root.deriveFields();
            return root;
        }

        @Override
        public RootInfo[] newArray(int size) {
            return new RootInfo[size];
        }
    };
}
