/*
 * Forwards an insert-contact intent for the contact directory type as a TRANSFER_ADD_CONTACT
 * intent carrying only name, phone and type, then finishes. It routes the intent to the profile
 * when RefApi reports no data sharing for this user, and to the system user otherwise. Any other
 * action or type finishes the activity without forwarding anything.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.RefApi;
import com.obritra.dualapps.utils.Utility;

public class FWActionAddContactActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        if (!Intent.ACTION_INSERT.equals(getIntent().getAction())) {
            finish();
            return;
        }

        if (!"vnd.android.cursor.dir/contact".equals(getIntent().getType())) {
            finish();
            return;
        }

        try {
            Intent intent = new Intent("com.obritra.dualapps.TRANSFER_ADD_CONTACT");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("name", getIntent().getStringExtra("name"));
            intent.putExtra("phone", getIntent().getStringExtra("phone"));
            intent.setType(getIntent().getType());

            // Without data sharing the intent must cross to the profile; with it, starting as the
            // system user is used instead.
            if (!RefApi.isSupportSharingData(getUserId())) {
                Utility.transferIntentToProfile(this, intent);
                startActivity(intent);
            } else {
                startActivityAsUser(intent, UserHandle.SYSTEM);
            }
        } catch (Exception ex) {
            Log.e("FWActionAddContactActivity", "has exception", ex);
        }

        finish();
    }
}
