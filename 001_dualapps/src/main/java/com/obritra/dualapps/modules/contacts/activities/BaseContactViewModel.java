/*
 * Per-screen bind state for BaseContactActivity, held in a ViewModel so the flag and callback id
 * outlive configuration changes.
 */
package com.obritra.dualapps.modules.contacts.activities;

import android.arch.lifecycle.ViewModel;

public class BaseContactViewModel extends ViewModel {
    private boolean isBind = false;
    /**
     * Defaults to the creation time in milliseconds, giving each screen its own id to register
     * with.
     */
    private long callbackId = System.currentTimeMillis();

    public BaseContactViewModel() {
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public long getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(long callbackId) {
        this.callbackId = callbackId;
    }
}
