/*
 * Lets one process hand another a way to open a content Uri through the creator's ContentResolver.
 * The creating side wraps that call in an IUriOpener stub, and parceling writes only that binder.
 * The receiving side gets a proxy whose open calls travel back to the creator, which opens the Uri
 * and returns the descriptor.
 */
package com.obritra.dualapps.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.FileNotFoundException;

public class UriForwardProxy implements Parcelable {
    private IUriOpener mOpener;

    private UriForwardProxy(IUriOpener opener) {
        mOpener = opener;
    }

    public UriForwardProxy(Context context, final Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        mOpener = new IUriOpener.Stub() {
            @Override
            public ParcelFileDescriptor openFile(String mode) {
                try {
                    // Runs in the creating process; a missing file becomes a null result instead
                    // of an error sent back.
                    return resolver.openFileDescriptor(uri, mode);
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        };
    }

    public ParcelFileDescriptor open(String mode) {
        ParcelFileDescriptor pfd;
        try {
            pfd = mOpener.openFile(mode);
        } catch (RemoteException e) {
            // A null result therefore means either that the Uri could not be opened or that the
            // remote call failed.
            pfd = null;
        }
        return pfd;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        IBinder[] value = { mOpener.asBinder() };
        dest.writeBinderArray(value);
    }

    public static final Parcelable.Creator<UriForwardProxy> CREATOR = new Parcelable.Creator<UriForwardProxy>() {

        @Override
        public UriForwardProxy[] newArray(int size) {
            // Negative sizes are clamped to an empty array.
            return new UriForwardProxy[size > 0 ? size : 0];
        }

        @Override
        public UriForwardProxy createFromParcel(Parcel source) {
            IBinder[] binders = new IBinder[1];
            source.readBinderArray(binders);

            IUriOpener opener = IUriOpener.Stub.asInterface(binders[0]);
            return new UriForwardProxy(opener);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
