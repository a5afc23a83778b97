/*
 * Stand-in for the system media provider (authority media) with nothing indexed: queries find no
 * rows, updates and deletes change none. Robolectric's own fake refuses a delete that matches
 * nothing, which the real provider answers with 0.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

public class EmptyMediaStore extends ContentProvider {
    public static void install() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new EmptyMediaStore());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
