/*
 * Checks FWIntentActivity, which takes a document Uri in "data_action" and a MIME type in
 * "type_action". By default it starts ACTION_VIEW with read and write grants and finishes with
 * result -1 (RESULT_OK). When a PendingIntent is given in "chooser_data", it wraps the view intent
 * in ACTION_CHOOSER instead. When the extra is not a Uri, it finishes with result 0
 * (RESULT_CANCELED).
 */
package com.obritra.dualappsfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FWIntentActivityTest {
    /**
     * The document id is a URL-encoded absolute path, where %2F stands for "/".
     */
    private static final Uri DOC = Uri.parse("content://com.obritra.dualapps.documents/document/%2Fstorage%2Fa.pdf");

    private Intent request() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FWIntentActivity.class);
        intent.putExtra("data_action", DOC);
        intent.putExtra("type_action", "application/pdf");
        return intent;
    }

    @Test
    public void opensTheDocumentWithGrants() {
        Activity activity = Robolectric.buildActivity(FWIntentActivity.class, request()).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(DOC, started.getData());
        assertEquals("application/pdf", started.getType());
        // The flags are compared with exact equality, so no flag other than the two grants may be
        // set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, started.getFlags());
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goesThroughAChooserWhenOneIsGiven() {
        Intent intent = request();
        PendingIntent chosen = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                new Intent("chosen"), PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("chooser_data", chosen);
        Activity activity = Robolectric.buildActivity(FWIntentActivity.class, intent).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser carries the view intent under EXTRA_INTENT, so the document Uri is checked
        // on that inner intent.
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DOC, target.getData());
        assertEquals(-1, shadowOf(activity).getResultCode());
    }

    @Test
    public void failsWithResultZeroWhenTheExtraIsNotAUri() {
        Intent intent = request();
        // Putting a String under the same key replaces the Uri, so the activity reads a value of
        // the wrong type.
        intent.putExtra("data_action", "not a uri");
        Activity activity = Robolectric.buildActivity(FWIntentActivity.class, intent).create().get();
        assertEquals(0, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
