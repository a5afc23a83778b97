/*
 * Hands every message this Handler receives, on its looper's thread, to a replaceable Listener;
 * while the listener is null, messages get only the default handling.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.os.Handler;
import android.os.Message;

public class CallbackHandler extends Handler {

    private Listener mListener;

    public CallbackHandler(Listener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (mListener != null)
            mListener.onCallback(msg);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onCallback(Message msg);
    }
}
