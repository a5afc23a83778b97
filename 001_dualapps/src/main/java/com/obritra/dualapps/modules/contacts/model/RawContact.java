/*
 * Carries a raw contact id and its source id as a Parcelable, so a copied contact can be matched
 * back to the contact it came from.
 */
package com.obritra.dualapps.modules.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A raw contact id with its SOURCE_ID: for a copied contact, the id of the contact it came from.
 */
public class RawContact implements Parcelable {
    private final long mId;
    private final long mSourceId;

    public RawContact(long id, long sourceId) {
        mId = id;
        mSourceId = sourceId;
    }

    public long getSourceId() {
        return mSourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first and the source id second. createFromParcel passes the two reads
        // to the constructor in that same order, so swapping either side mixes up the values.
        dest.writeLong(mId);
        dest.writeLong(mSourceId);
    }

    public static final Creator<RawContact> CREATOR = new Creator<RawContact>() {
        @Override
        public RawContact createFromParcel(Parcel in) {
            return new RawContact(in.readLong(), in.readLong());
        }

        @Override
        public RawContact[] newArray(int size) {
            return new RawContact[size];
        }
    };
}
