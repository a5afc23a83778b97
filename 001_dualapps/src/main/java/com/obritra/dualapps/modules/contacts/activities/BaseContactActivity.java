/*
 * Gives contact screens a contact service interface obtained from the other profile, and routes
 * its contact notifications to subclasses. getService runs ensureServiceBound first. With no
 * service held, it launches the relay activity in the profile and blocks until the relay's
 * callback delivers the interface or a 15 second timeout wakes it. With a service held, it pings
 * it and re-arms an idle release. The interface sits in the application object, so every activity
 * shares it. The bind flag and callback id live in a ViewModel, and results arrive through the two
 * abstract onCallback methods.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.base.BaseFragmentActivity;
import com.obritra.dualapps.modules.contacts.IContactDualAppService;
import com.obritra.dualapps.modules.contacts.IContactDualAppsCallback;
import com.obritra.dualapps.modules.contacts.IContactDualAppsServiceCallback;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.RawContact;
import com.obritra.dualapps.modules.contacts.services.ContactDualAppsService;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

import java.util.List;

public abstract class BaseContactActivity extends BaseFragmentActivity {
    private static final String TAG = "BaseContactActivity";

    private BaseContactViewModel mViewModel;

    private final Object mLock = new Object();
    /**
     * Posts to the main looper, so the timeout and idle release run on the main thread;
     * doBindService therefore must not be called from the main thread, or its timeout cannot fire
     * while it waits.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLockBindService = new Object();
    private Runnable mReleaseServiceTask = this::releaseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(BaseContactViewModel.class);
    }

    private IContactDualAppService getLocalService() {
        return DualAppsApplication.self().getContactService();
    }

    private void setLocalService(IContactDualAppService itemDualAppService) {
        DualAppsApplication.self().setContactService(itemDualAppService);
    }

    /**
     * Double-checked under mLockBindService so that two threads finding no service start only one
     * bind.
     */
    protected void ensureServiceBound() {
        if (getLocalService() == null) {
            synchronized(mLockBindService) {
                if (getLocalService() == null) {
                    doBindService();
                }
            }
        } else {
            try {
                // The bind flag keeps this screen from registering its callback more than once
                // with the same service.
                if (!mViewModel.isBind()) {
                    mViewModel.setBind(true);
                    getLocalService().registerCallback(mViewModel.getCallbackId(), mContactCallback);
                }
                // A ping that succeeds proves the held interface still works; only then is the
                // idle release pushed back by another TIMEOUT.
                getLocalService().ping();
                resetReleaseService();
            } catch (RemoteException | NullPointerException e) {
                // The service is gone with the callback: the new one needs it registered again.
                mViewModel.setBind(false);
                doBindService();
            }
        }
    }

    protected IContactDualAppService getService() {
        ensureServiceBound();
        return getLocalService();
    }

    /**
     * Unregisters this screen's callback and clears the bind flag, so the next ensureServiceBound
     * registers again; the shared interface itself stays in the application.
     */
    protected void releaseService() {
        if (getLocalService() != null) {
            try {
                getLocalService().unregisterCallback(mViewModel.getCallbackId(), mContactCallback);
                mViewModel.setBind(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Also cancels a pending idle release, so it does not run again after onDestroy.
        mHandler.removeCallbacks(mReleaseServiceTask);
    }

    private void doBindService() {
        Intent intent = new Intent(ActionsContactsProfileActivity.START_CONTACT_DUALAPPS_PROFILE);

        Bundle bundle = new Bundle();
        // Called back by the relay activity, possibly on a binder thread; it stores the interface,
        // registers this screen's callback once, then wakes the waiting thread.
        bundle.putBinder("callback", new IContactDualAppsServiceCallback.Stub() {
             @Override
            public void callback(IContactDualAppService serviceInterface) {
                 setLocalService(serviceInterface);
                try {
                    if (!mViewModel.isBind()) {
                        mViewModel.setBind(true);
                        getLocalService().registerCallback(mViewModel.getCallbackId(), mContactCallback);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                 synchronized(mLock) {
                     // Cancelling the timeout stops a stale unlock from waking a later bind's wait
                     // early.
                     mHandler.removeCallbacks(mUnlockRunnable);
                     mLock.notifyAll();
                 }
            }
        });

        intent.putExtra("extra", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // If the intent cannot be sent to the profile, the method returns without waiting and
            // the service stays null, so getService returns null.
            Utility.transferIntentToProfile(this, intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "doBindService", e);
            return;
        }
        startActivity(intent);

        // Block until the profile service arrives or the timeout releases the lock
        synchronized(mLock) {
            try {
                // The timeout is armed before waiting; 15000 ms means a silent profile frees the
                // caller after 15 s with no service held.
                mHandler.postDelayed(mUnlockRunnable, 15000);
                mLock.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Receives contact notifications from the service and forwards them unchanged to the subclass;
     * the log records which thread delivered each call.
     */
    private IContactDualAppsCallback mContactCallback = new IContactDualAppsCallback.Stub() {
        @Override
        public void callback(List<Contact> contactList) throws RemoteException {
            Log.d(TAG, "callback: " + (contactList != null ? contactList.size() : "null") + " thread: " + Thread.currentThread());
            BaseContactActivity.this.onCallback(contactList);
        }

        @Override
        public void callbackAction(int action, List<RawContact> rawContactList) throws RemoteException {
            Log.d(TAG, "callbackAction: " + action + " thread: " + Thread.currentThread());
            BaseContactActivity.this.onCallback(action, rawContactList);
        }
    };

    public abstract void onCallback(List<Contact> contactList);

    public abstract void onCallback(int action, List<RawContact> rawContactList);

    /**
     * Removing before posting keeps at most one release pending, so every successful ping restarts
     * the full TIMEOUT.
     */
    private void resetReleaseService() {
        mHandler.removeCallbacks(mReleaseServiceTask);
        mHandler.postDelayed(mReleaseServiceTask, ContactDualAppsService.TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        releaseService();
        super.onDestroy();
    }

    /**
     * Fires only when the profile has not answered within the timeout, leaving the service null
     * for the caller.
     */
    private final Runnable mUnlockRunnable = () -> {
      try {
          synchronized (mLock) {
              mLock.notifyAll();
          }
      } catch (Exception ex) {
          Log.e(TAG, "UnlockRunnable has exception", ex);
      }
    };
}
