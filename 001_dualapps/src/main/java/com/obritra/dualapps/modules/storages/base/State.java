/*
 * Wraps the DocumentStack so that a screen's root and opened folders can travel in a Parcel, for
 * example in the destination dialog's arguments.
 */
package com.obritra.dualapps.modules.storages.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the file screen shows: the root and the folders opened in it.
 */
public class State implements Parcelable {
    public DocumentStack stack = new DocumentStack();

    public State() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The root is written before the folders, and createFromParcel reads them back in that
        // order.
        dest.writeParcelable(stack.root, flags);
        dest.writeTypedList(stack);
    }

    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(Parcel in) {
            State state = new State();
            state.stack.root = in.readParcelable(RootInfo.class.getClassLoader());
            // Fills the new State's stack in written order, so the shown folder comes back first.
            in.readTypedList(state.stack, DocumentInfo.CREATOR);
            return state;
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
