/*
 * Base for the contacts tests. Before each test it installs a fake contacts provider under the
 * contacts authority and makes the app profile owner through its device admin receiver. It also
 * opens the cross-profile filter for the dual-profile start action and serves
 * ContactDualAppsService. Subclasses seed contacts with addContact, open screens through
 * openManager, which waits on the cross-profile forwarder, and read the list back with names and
 * row. copies reports copied contacts by reading source ids out of the same store.
 */
package com.obritra.dualapps.modules.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obritra.dualapps.Hosts;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ActionsContactsProfileActivity;
import com.obritra.dualapps.modules.contacts.activities.ContactsManagerActivity;
import com.obritra.dualapps.modules.contacts.services.ContactDualAppsService;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.ContactsProvider;
import stubs.CrossProfileForwarder;
import stubs.ServiceHost;

/** A main user with its dual profile, sharing one contacts store, as Robolectric has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ContactsTestBase {
    /**
     * Set afresh in setUpProfile before every test; every helper that touches contacts goes
     * through mResolver.
     */
    protected Application mApp;
    protected ContentResolver mResolver;

    @Before
    public void setUpProfile() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Registers the stub provider for ContactsContract.AUTHORITY, so every contacts URI the
        // app and the tests use resolves to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        DevicePolicyManager dpm = mApp.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(mApp, DualAppsDeviceAdminReceiver.class);
        // Makes the receiver the profile owner, the admin component that
        // addCrossProfileIntentFilter is then called with.
        shadowOf(dpm).setProfileOwner(admin);
        // FLAG_PARENT_CAN_ACCESS_MANAGED lets START_CONTACT_DUALAPPS_PROFILE intents sent from the
        // parent user reach the managed profile.
        dpm.addCrossProfileIntentFilter(admin,
                new IntentFilter(ActionsContactsProfileActivity.START_CONTACT_DUALAPPS_PROFILE),
                DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        // Registers ContactDualAppsService with the stub ServiceHost; openManager relies on this
        // when the load binds the profile service.
        ServiceHost.serve(ContactDualAppsService.class);
    }

    /** Saves a contact as the contacts app would; returns its contact id. */
    protected long addContact(String name, String phone) {
        // The raw contact goes under a "Device" account, and its inserted id is what the method
        // returns; the picker test compares it with Contact.getId().
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "Device");
        raw.put(RawContacts.ACCOUNT_TYPE, "Device");
        long id = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, raw));
        addData(id, StructuredName.CONTENT_ITEM_TYPE, name);
        // A null phone stores only the name, giving a contact with no phone row, like Carol in the
        // picker test.
        if (phone != null) addData(id, Phone.CONTENT_ITEM_TYPE, phone);
        return id;
    }

    private void addData(long rawId, String mimeType, String value) {
        ContentValues values = new ContentValues();
        // Each data row ties one MIME type and its DATA1 value to the raw contact; for a name or a
        // phone, DATA1 holds the name or the number.
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        mResolver.insert(Data.CONTENT_URI, values);
    }

    /** The SOURCE_ID of every raw contact that has one, and the phone copied with it. */
    protected List<String> copies() {
        List<String> out = new ArrayList<>();
        // Joins raw contacts with their data, keeping only phone rows of raw contacts that have a
        // source id, ordered by source id. Each entry is the source id and the phone joined by a
        // colon.
        try (Cursor c = mResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, null,
                "sourceid IS NOT NULL AND mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE},
                "sourceid")) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex(RawContacts.SOURCE_ID)) + ":"
                        + c.getString(c.getColumnIndex(Data.DATA1)));
            }
        }
        return out;
    }

    /** Opens the manager; its load binds the profile service through the forwarder. */
    protected ContactsManagerActivity openManager() {
        // setup() runs create, start and resume, so the manager's load begins here.
        ContactsManagerActivity activity =
                Robolectric.buildActivity(ContactsManagerActivity.class).setup().get();
        // Polls until one call to deliverPending hands over at least one cross-profile intent.
        waitUntil(() -> !CrossProfileForwarder.deliverPending().isEmpty());
        return activity;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Delegates to Hosts.waitUntil, the same wait the storage tests use.
        Hosts.waitUntil(condition);
    }

    /** The names the list shows, top to bottom. */
    protected static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        // Lays the window out first so the RecyclerView has child rows; only rows that fit in the
        // 480 by 4000 layout become children and are read.
        RecyclerView list = layout(activity).findViewById(R.id.contacts_list_view);
        // A list that is not visible counts as showing no names.
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_view)).getText()
                    .toString());
        }
        return names;
    }

    protected static View row(Activity activity, String name) {
        RecyclerView list = layout(activity).findViewById(R.id.contacts_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the shown CharSequence directly, whatever its concrete type.
            if (name.contentEquals(((TextView) row.findViewById(R.id.name_view)).getText())) {
                return row;
            }
        }
        // Throws instead of returning null, so a missing row fails the test at the lookup.
        throw new AssertionError("no row " + name);
    }

    private static View layout(Activity activity) {
        // Measures and lays out the decor view at a fixed 480 by 4000 pixels, because the
        // RecyclerView creates its child rows only during a layout pass.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return root;
    }

    /** Takes the started intents up to the first one that matches. */
    protected static Intent nextStarted(Activity activity, Predicate<Intent> match) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next;
        // Each call consumes one started intent, and non-matching ones before the match are
        // dropped, so a later call sees only intents after the match.
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            if (match.test(next.intent)) return next.intent;
        }
        throw new AssertionError("not started");
    }
}
