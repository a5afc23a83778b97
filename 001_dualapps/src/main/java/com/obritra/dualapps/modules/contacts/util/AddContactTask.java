/*
 * Runs a contact-add job on an AsyncTask by forwarding each phase to an optional Listener.
 * onPreAddExecute and onPostAddExecute run on the main thread, and doInBackgroundForAdd runs on a
 * worker thread with the id arrays passed to execute. Without a listener the task does nothing.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.os.AsyncTask;

public class AddContactTask extends AsyncTask<long[], Void, Void> {

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null)
            mListener.onPreAddExecute();
    }

    @Override
    protected Void doInBackground(long[]... longs) {
        if (mListener != null)
            mListener.doInBackgroundForAdd(longs);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null)
            mListener.onPostAddExecute();
    }

    public interface Listener {
        void onPreAddExecute();

        void doInBackgroundForAdd(long[]... ids);

        void onPostAddExecute();
    }
}
