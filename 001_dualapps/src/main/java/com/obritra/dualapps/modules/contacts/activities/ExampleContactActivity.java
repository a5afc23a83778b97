/*
 * Binds the profile's contact service for this activity alone, with no contact callback
 * registered. On creation a background thread runs ensureServiceBound. With no service,
 * doBindService launches the relay activity and waits until its callback stores the interface in
 * mService or a 15 second timeout wakes it. With a service held, it pings it and schedules
 * releaseService after TIMEOUT, which drops the reference so the next call binds again.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.obritra.dualapps.base.BaseActivity;
import com.obritra.dualapps.modules.contacts.IContactDualAppService;
import com.obritra.dualapps.modules.contacts.IContactDualAppsServiceCallback;
import com.obritra.dualapps.modules.contacts.services.ContactDualAppsService;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

public class ExampleContactActivity extends BaseActivity {
    private final static String TAG = "ExampleContactActivity";

    private final Object mLock = new Object();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLockBindService = new Object();
    private Runnable mReleaseServiceTask = this::releaseService;
    private IContactDualAppService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Off the main thread: doBindService waits, and its timeout runs on the main thread.
        new Thread(this::ensureServiceBound).start();
    }

    /**
     * Double-checked under mLockBindService so that concurrent callers start only one bind.
     */
    private void ensureServiceBound() {
        if (mService == null) {
            synchronized(mLockBindService) {
                if (mService == null) {
                    doBindService();
                }
            }
        } else {
            try {
                // A ping that fails falls back to a fresh bind; one that succeeds postpones the
                // idle release.
                mService.ping();
                resetReleaseService();
            } catch (RemoteException | NullPointerException e) {
                doBindService();
            }
        }
    }

    /**
     * Clearing mService makes the next ensureServiceBound bind again.
     */
    private void releaseService() {
        mHandler.removeCallbacks(mUnlockRunnable);
        mService = null;
    }

    private void doBindService() {
        Intent intent = new Intent(ActionsContactsProfileActivity.START_CONTACT_DUALAPPS_PROFILE);

        Bundle bundle = new Bundle();
        bundle.putBinder("callback", new IContactDualAppsServiceCallback.Stub() {
            @Override
            public void callback(IContactDualAppService serviceInterface) {
                // Stored before notifyAll, so the woken thread can find it.
                mService = serviceInterface;
                synchronized(mLock) {
                    mHandler.removeCallbacks(mUnlockRunnable);
                    mLock.notifyAll();
                }
            }
        });

        intent.putExtra("extra", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Utility.transferIntentToProfile(this, intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "doBindService", e);
            // Returns without waiting when the intent cannot reach the profile, leaving mService
            // null.
            return;
        }
        startActivity(intent);

        // Block until the profile service arrives or the timeout releases the lock
        synchronized(mLock) {
            try {
                // Armed before waiting, so the wait ends after 15 s even if the profile never
                // answers.
                mHandler.postDelayed(mUnlockRunnable, 15000);
                mLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private void resetReleaseService() {
        mHandler.removeCallbacks(mReleaseServiceTask);
        mHandler.postDelayed(mReleaseServiceTask, ContactDualAppsService.TIMEOUT);
    }

    /**
     * Runs on the main thread when the timeout expires and wakes the waiter with mService still
     * null.
     */
    private final Runnable mUnlockRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized(mLock) {
                    mLock.notifyAll();
                }
            } catch (Exception ex) {
                Log.e(TAG, "UnlockRunnable has exception", ex);
            }
        }
    };
}
