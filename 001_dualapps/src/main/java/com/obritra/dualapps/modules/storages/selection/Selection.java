/*
 * Holds the selected document Uris in a LinkedHashSet, so each Uri appears once and iteration
 * follows the order in which Uris were first added. The selection travels between components as a
 * Parcelable typed list of Uris, which is read back in the same order.
 */
package com.obritra.dualapps.modules.storages.selection;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The selected documents, as document Uris in selection order.
 */
public class Selection implements Parcelable, Iterable<Uri> {
    private final LinkedHashSet<Uri> mUris = new LinkedHashSet<>();

    public Selection() {
    }

    public boolean add(Uri uri) {
        // Returns false for a duplicate, and the duplicate keeps its place: adding a, b, then a
        // again leaves size 2 and order a, b.
        return mUris.add(uri);
    }

    public boolean remove(Uri uri) {
        return mUris.remove(uri);
    }

    public boolean contains(Uri uri) {
        return mUris.contains(uri);
    }

    public int size() {
        return mUris.size();
    }

    public boolean isEmpty() {
        return mUris.isEmpty();
    }

    public void clear() {
        mUris.clear();
    }

    @Override
    public Iterator<Uri> iterator() {
        return mUris.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copied into a list because writeTypedList takes a List. The set's order is kept, so
        // createFromParcel rebuilds the same sequence.
        dest.writeTypedList(new ArrayList<>(mUris));
    }

    public static final Creator<Selection> CREATOR = new Creator<Selection>() {
        @Override
        public Selection createFromParcel(Parcel in) {
            Selection selection = new Selection();
            selection.mUris.addAll(in.createTypedArrayList(Uri.CREATOR));
            return selection;
        }

        @Override
        public Selection[] newArray(int size) {
            return new Selection[size];
        }
    };
}
