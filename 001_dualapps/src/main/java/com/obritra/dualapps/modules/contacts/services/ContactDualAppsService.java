/*
 * Exposes a binder interface that reads, inserts and deletes device contacts through the content
 * resolver. Loads and batch operations do not return their results; they push them to every
 * callback registered under a process id. An idle timer on the main-thread handler stops the
 * service once TIMEOUT ms pass without a reset. Binding, ping, the two loads and deleteContact
 * push that deadline back. The callback map exists only between onCreate and onDestroy, so stub
 * methods check it for null before use.
 */
package com.obritra.dualapps.modules.contacts.services;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.modules.contacts.IContactDualAppService;
import com.obritra.dualapps.modules.contacts.IContactDualAppsCallback;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.ContactData;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.modules.contacts.util.Constants;
import com.obritra.dualapps.modules.contacts.util.Utils;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ContactDualAppsService extends Service {
    private static final String TAG = "ContactDualAppsService";
    /**
     * Holds one callback per process id, so a second registration under the same id replaces the
     * first. It is null after onDestroy.
     */
    private ConcurrentHashMap<Long, IContactDualAppsCallback> mContactCallback;

    /**
     * Idle delay in milliseconds: 50000 ms is 50 seconds.
     */
    public static final long TIMEOUT = 50000;
    /**
     * Kept in a field so removeCallbacks gets the same Runnable instance that was posted; a fresh
     * method reference would not match it.
     */
    private Runnable mSuicideTask = this::suicide;
    /**
     * Bound to the main looper, so suicide always runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private IContactDualAppService.Stub mStub = new IContactDualAppService.Stub() {

        @Override
        public void ping() throws RemoteException {
            resetSuicideTask();
        }

        @Override
        public void loadAllContacts() throws RemoteException {
            resetSuicideTask();
            // The list is loaded synchronously before any callback runs, and every registered
            // callback gets the same list.
            List<Contact> contacts = Utils.getContacts(getContentResolver());
            if (mContactCallback != null) {
                for (IContactDualAppsCallback callback : mContactCallback.values()) {
                    // A RemoteException from one callback leaves the method, so any remaining
                    // callbacks are skipped.
                    callback.callback(contacts);
                }
            }
        }

        @Override
        public void loadAllRawContacts() throws RemoteException {
            resetSuicideTask();
            List<RawContact> contacts = Utils.getRawContacts(getContentResolver());
            if (mContactCallback != null) {
                for (IContactDualAppsCallback callback : mContactCallback.values()) {
                    // Tagged with LIST_RAW_CONTACTS_MESSAGE so receivers can tell this list apart
                    // from the added and deleted notices.
                    callback.callbackAction(Constants.LIST_RAW_CONTACTS_MESSAGE, contacts);
                }
            }
        }

        @Override
        public Uri addContact(ContactData contactData) throws RemoteException {
            Log.d("CONTACT", "callback: " + (mContactCallback != null));
            // Returns whatever Uri Utils.writeContact produces and notifies no callback.
            return Utils.writeContact(getContentResolver(), contactData);
        }

        @Override
        public void addContacts(List<ContactData> contactData) throws RemoteException {
            if (contactData != null) {
                int len = contactData.size();
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < len; i++) {
                    // Flushes when 400 or more operations are pending, before the next contact
                    // appends its own. One contact may add several operations, so a batch can go
                    // past 400. Example: three contacts of 150 operations each give 0, then 150,
                    // then 300, which is below 400, so the third is appended and all 450 go in the
                    // final flush.
                    if (ops.size() >= 400) {
                        try {
                            // A failed batch is only logged and the loop goes on. The operations
                            // are cleared either way, so failed inserts are not retried.
                            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        ops.clear();
                    }
                    contactData.get(i).constructInsertOperations(ops);
                }
                // Sends whatever is left after the loop.
                if (ops.size() > 0) {
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    ops.clear();
                }

                // ADDED_MESSAGE goes out after all batches, whether or not they succeeded. A null
                // list sends nothing.
                if (mContactCallback != null) {
                    for (IContactDualAppsCallback callback : mContactCallback.values()) {
                        callback.callbackAction(Constants.ADDED_MESSAGE, null);
                    }
                }
            }
        }

        @Override
        public boolean deleteContact(long contactId) throws RemoteException {
            resetSuicideTask();
            // Deletes by the contact id appended to Contacts.CONTENT_URI and returns true when at
            // least one row was removed.
            return getContentResolver().delete(Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)),
                    null
                    , null) > 0;
        }

        @Override
        public void deleteContacts(long[] contactIds) throws RemoteException {
            // Makes one resolver call per id, with no batching and no callback.
            if (contactIds != null) {
                int len = contactIds.length;
                for (int i = 0; i < len; i++) {
                    getContentResolver().delete(Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactIds[i])),
                            null
                            , null);
                }
            }
        }

        @Override
        public void deleteContactsList(List contactIds) throws RemoteException {
            if (contactIds != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int len = contactIds.size();
                for (int i = 0; i < len; i++) {
                    // Each id adds exactly one delete, so batches hold at most 499. Example: 1000
                    // ids give batches of 499, 499, then 2 at the end.
                    if (ops.size() >= 499) {
                        try {
                            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        ops.clear();
                    }
                    // Raw List elements are cast to Long, so an element of any other type throws
                    // ClassCastException.
                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, (Long) contactIds.get(i))).
                            build());
                }
                if (ops.size() > 0) {
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    ops.clear();
                }

                if (mContactCallback != null) {
                    for (IContactDualAppsCallback callback : mContactCallback.values()) {
                        // DELETED_MESSAGE goes out once, after every batch has been attempted.
                        callback.callbackAction(Constants.DELETED_MESSAGE, null);
                    }
                }
            }
        }

        @Override
        public void registerCallback(long processId, IContactDualAppsCallback callback)
                throws RemoteException {
            if (mContactCallback != null) {
                // Registrations made after onDestroy are ignored because the map is null by then.
                mContactCallback.put(processId, callback);
            }
        }

        @Override
        public void unregisterCallback(long processId, IContactDualAppsCallback callback)
                throws RemoteException {
            if (mContactCallback != null) {
                // Removes by processId alone.
                mContactCallback.remove(processId);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The map lives from here until onDestroy clears it and sets it to null.
        mContactCallback = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind restarts the idle countdown.
        resetSuicideTask();
        return mStub;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending timer so suicide cannot run after destruction.
        mHandler.removeCallbacks(mSuicideTask);
        mContactCallback.clear();
        mContactCallback = null;
        super.onDestroy();
        Log.d(TAG, "destroyed");
    }

    /**
     * Removing before posting keeps at most one timer pending. Each call moves the deadline to
     * TIMEOUT ms after now.
     */
    private void resetSuicideTask() {
        mHandler.removeCallbacks(mSuicideTask);
        mHandler.postDelayed(mSuicideTask, TIMEOUT);
    }

    /**
     * Runs TIMEOUT ms after the last reset. The application's binding is dropped before stopSelf,
     * because a service that is still bound is not destroyed by stopSelf.
     */
    private void suicide() {
        mHandler.removeCallbacks(mSuicideTask);
        ((DualAppsApplication) getApplication()).unbindContactDualAppsService();
        stopSelf();
    }
}
