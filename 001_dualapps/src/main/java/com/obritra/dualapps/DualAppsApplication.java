/*
 * Keeps app-wide state for the rest of the app: a static handle to the running instance, a lazily
 * built roots cache, one tracked connection per profile-side service, and the contact service
 * interface that other code stores here. Callers bind through the bind methods, which first drop
 * any earlier connection, and later release it through the matching unbind method. The connection
 * fields are guarded by the instance lock, and the cache by the class lock.
 */
package com.obritra.dualapps;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.obritra.dualapps.modules.contacts.IContactDualAppService;
import com.obritra.dualapps.modules.contacts.services.ContactDualAppsService;
import com.obritra.dualapps.modules.storages.roots.ProvidersCache;
import com.obritra.dualapps.services.FileDualAppsService;

/**
 * The app: holds the bindings of the profile-side services and the shared roots cache.
 */
public class DualAppsApplication extends Application {
    /**
     * Set in onCreate; self() returns null if it is called before the Application is created.
     */
    private static DualAppsApplication sSelf;
    /**
     * Cleared in onCreate and built on first use by getProvidersCache.
     */
    private static ProvidersCache sProvidersCache;

    private ServiceConnection mFileConnection;
    private ServiceConnection mContactConnection;
    private IContactDualAppService mContactService;

    public static DualAppsApplication self() {
        return sSelf;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSelf = this;
        sProvidersCache = null;
    }

    /**
     * Static synchronized, so callers racing on the first call share one cache. It is built from
     * the application context, so an activity passed in is not kept alive by the cache.
     */
    public static synchronized ProvidersCache getProvidersCache(Context context) {
        if (sProvidersCache == null) {
            sProvidersCache = new ProvidersCache(context.getApplicationContext());
        }
        return sProvidersCache;
    }

    /** Binds FileDualAppsService, dropping any earlier binding. */
    public synchronized void bindFileDualAppsService(ServiceConnection connection) {
        // Unbinding first keeps at most one tracked connection per service. Binding twice with the
        // same connection unbinds it, then binds it again.
        unbindFileDualAppsService();
        mFileConnection = connection;
        bindService(new Intent(this, FileDualAppsService.class), connection, BIND_AUTO_CREATE);
    }

    public synchronized void unbindFileDualAppsService() {
        if (mFileConnection != null) {
            // The field is cleared after unbinding, so a second unbind call does nothing.
            unbindService(mFileConnection);
            mFileConnection = null;
        }
    }

    /** Binds ContactDualAppsService, dropping any earlier binding. */
    public synchronized void bindContactDualAppsService(ServiceConnection connection) {
        unbindContactDualAppsService();
        mContactConnection = connection;
        bindService(new Intent(this, ContactDualAppsService.class), connection, BIND_AUTO_CREATE);
    }

    public synchronized void unbindContactDualAppsService() {
        if (mContactConnection != null) {
            unbindService(mContactConnection);
            mContactConnection = null;
        }
    }

    public IContactDualAppService getContactService() {
        return mContactService;
    }

    /**
     * Nothing here sets it, so getContactService returns null until some caller stores the
     * interface.
     */
    public void setContactService(IContactDualAppService contactService) {
        mContactService = contactService;
    }
}
