/*
 * Stands in for an image-pick request. It accepts only ACTION_PICK, opens the document picker with
 * the caller's MIME type, and turns the chosen file into a result. The result carries a bitmap
 * decoded through Utility.decodeSampledBitmap with 128 by 128 under the extra "data". When the
 * caller supplied an EXTRA_OUTPUT uri, a full JPEG is also written there. A cancel or any failure
 * ends with RESULT_CANCELED.
 */
package com.obritra.dualapps.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.obritra.dualapps.utils.Utility;

import java.io.IOException;
import java.io.OutputStream;

public class CameraProxyActivity extends Activity {

    private static final int REQUEST_OPEN_IMAGE = 1001;

    /**
     * Set only from the caller's EXTRA_OUTPUT; when it stays null, no full-size copy is written.
     */
    private Uri mOutputUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Intent.ACTION_PICK.equals(
                getIntent().getAction())) {
            finish();
            return;
        }
        if (getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
            mOutputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }
        Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType(getIntent().getType());
        startActivityForResult(openIntent, REQUEST_OPEN_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OPEN_IMAGE && resultCode == RESULT_OK
                && data != null) {
            Uri resultUri = data.getData();
            try (ParcelFileDescriptor fdin = getContentResolver().openFileDescriptor(resultUri, "r")) {
                // This bitmap is what the caller receives under "data"; the 128, 128 arguments are
                // the requested size passed to the helper.
                Bitmap bitmap = Utility.decodeSampledBitmap(fdin.getFileDescriptor(), 128, 128);
                if (mOutputUri != null) {
                    // The same descriptor is decoded a second time at full size and compressed as
                    // JPEG at quality 100 into the caller's output uri.
                    Bitmap bm = BitmapFactory.decodeFileDescriptor(fdin.getFileDescriptor());
                    OutputStream output = getContentResolver().openOutputStream(mOutputUri);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.flush();
                    output.close();
                }
                Intent resultData = new Intent();
                resultData.putExtra("data", bitmap);
                setResult(RESULT_OK, resultData);
                finish();
                return;
            } catch (IOException ignored) {
            }
        } else {
            // Other request codes, non-OK results or null data also reach the cancel result after
            // the super call.
            super.onActivityResult(requestCode, resultCode, data);
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
