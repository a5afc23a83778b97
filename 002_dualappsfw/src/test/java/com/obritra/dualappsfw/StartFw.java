/*
 * Builds the intent from the "uri" and "type" system properties, falling back to a media store Uri
 * and "application/pdf" when they are unset, and runs the activity through setup. It prints the
 * started intent's action, data, type and hex flags (or "nothing"), then the result code and
 * whether the activity finished. It asserts nothing, so it only fails if the activity throws.
 */
package com.obritra.dualappsfw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts FWIntentActivity under Robolectric with -Duri=... -Dtype=... and prints what it did
 * (the README's start command; not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartFw {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FWIntentActivity.class)
                .putExtra("data_action", Uri.parse(System.getProperty("uri", "content://media/external/file/1")))
                .putExtra("type_action", System.getProperty("type", "application/pdf"));
        Activity activity = Robolectric.buildActivity(FWIntentActivity.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("FWIntentActivity (no window of its own; it opens the document and closes)");
        // Flags print in hex: read plus write grants alone show as 0x3.
        System.out.println("  started: " + (started == null ? "nothing" : started.getAction()
                + " data=" + started.getData() + " type=" + started.getType()
                + " flags=0x" + Integer.toHexString(started.getFlags())));
        System.out.println("  result:  " + shadowOf(activity).getResultCode()
                + (activity.isFinishing() ? ", finished" : ""));
    }
}
