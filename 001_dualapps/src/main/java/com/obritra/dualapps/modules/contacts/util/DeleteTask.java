/*
 * Runs a contact-delete job on an AsyncTask by forwarding each phase to an optional Listener. The
 * pre and post callbacks run on the main thread, and doInBackgroundForDelete runs on a worker
 * thread with the id sets given to execute. Nothing runs when no listener is set.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.os.AsyncTask;

import java.util.Set;

public class DeleteTask extends AsyncTask<Set<Long>, Long, Void> {

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null)
            mListener.onPreDeleteExecute();
    }

    @Override
    protected Void doInBackground(Set<Long>... ids) {
        if (mListener != null)
            mListener.doInBackgroundForDelete(ids);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null)
            mListener.onPostDeleteExecute();
    }

    public interface Listener {
        void onPreDeleteExecute();

        void doInBackgroundForDelete(Set<Long>... ids);

        void onPostDeleteExecute();
    }
}
