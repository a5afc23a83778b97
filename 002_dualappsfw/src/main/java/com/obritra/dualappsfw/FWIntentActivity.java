/*
 * Opens the content named by the launching intent. It reads a Uri and a MIME type from extras,
 * builds a view intent that grants read and write access to that Uri, and starts it either
 * directly or through a chooser. The activity always finishes, setting RESULT_OK on success and
 * RESULT_CANCELED if anything throws.
 */
package com.obritra.dualappsfw;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FWIntentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        try {
            // A missing extra gives null here, while a value of another type throws
            // ClassCastException, which the catch below turns into a cancel.
            Uri data_action = (Uri) intent.getExtra("data_action");
            String type_action = intent.getStringExtra("type_action");

            Intent intent_action = new Intent(Intent.ACTION_VIEW);
            intent_action.setDataAndType(data_action, type_action);
            intent_action.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            PendingIntent chosen_intent = (PendingIntent) intent.getExtra("chooser_data");
            if (chosen_intent == null) {
                startActivity(intent_action);
                setResult(RESULT_OK);
                finish();
            } else {
                // The IntentSender of the supplied PendingIntent is handed to the chooser, so the
                // user's pick is reported back through it.
                Intent choose_intent = Intent.createChooser(intent_action,
                        null, chosen_intent.getIntentSender());
                // False keeps the chooser on screen even when only one app can handle the intent.
                choose_intent.putExtra(Intent.EXTRA_AUTO_LAUNCH_SINGLE_CHOICE, false);
                startActivity(choose_intent);
                setResult(RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            // Any failure ends here, including ActivityNotFoundException when no app can view the
            // data.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
