/*
 * Holds one immutable contact row that travels in a Parcel, with equality over all six fields. The
 * phone-book label is fixed in the constructor, so every instance has a non-null label.
 */
package com.obritra.dualapps.modules.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * One row of the contacts list. The phone-book label groups the list under headers; when none is
 * given it is the upper-cased first letter of the name, or "#" when that is not a letter.
 */
public class Contact implements Parcelable {
    private final long mId;
    private final String mDisplayName;
    private final String mPhotoUri;
    private final long mPhotoId;
    private final String mPhoneBookLabel;
    private final String mLookupKey;

    public Contact(long id, String displayName, String photoUri, long photoId,
            String phoneBookLabel, String lookupKey) {
        mId = id;
        mDisplayName = displayName;
        mPhotoUri = photoUri;
        mPhotoId = photoId;
        // A given label wins even when it disagrees with the name. Only null triggers the derived
        // label.
        mPhoneBookLabel = phoneBookLabel != null ? phoneBookLabel : labelOf(displayName);
        mLookupKey = lookupKey;
    }

    private static String labelOf(String name) {
        // Reading a code point keeps a letter outside the basic plane whole. For example, "émile"
        // gives "É", while "42 Street", "" and null all give "#".
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.codePointAt(0))) {
            return "#";
        }
        return new String(Character.toChars(name.codePointAt(0))).toUpperCase(Locale.getDefault());
    }

    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    public String getPhoneBookLabel() {
        return mPhoneBookLabel;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact c = (Contact) o;
        // All fields take part, so two rows with the same id but a changed photo or label are not
        // equal. hashCode uses the same six fields to stay consistent.
        return mId == c.mId && mPhotoId == c.mPhotoId
                && Objects.equals(mDisplayName, c.mDisplayName)
                && Objects.equals(mPhotoUri, c.mPhotoUri)
                && Objects.equals(mPhoneBookLabel, c.mPhoneBookLabel)
                && Objects.equals(mLookupKey, c.mLookupKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mDisplayName, mPhotoUri, mPhotoId, mPhoneBookLabel, mLookupKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the constructor arguments read in createFromParcel. The label
        // is written already resolved, so a parcelled contact keeps it and does not derive it
        // again.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mPhotoUri);
        dest.writeLong(mPhotoId);
        dest.writeString(mPhoneBookLabel);
        dest.writeString(mLookupKey);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in.readLong(), in.readString(), in.readString(), in.readLong(),
                    in.readString(), in.readString());
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
