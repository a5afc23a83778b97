/*
 * Loads contacts for a search query on an AsyncTask. The query itself is left to an optional
 * Listener, and its list is delivered to onPostLoadExecute on the main thread.
 */
package com.obritra.dualapps.modules.contacts.util;

import android.os.AsyncTask;

import com.obritra.dualapps.modules.contacts.model.Contact;

import java.util.List;

public class LoadTask extends AsyncTask<String, Void, List<Contact>> {
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null)
            mListener.onPreLoadExecute();
    }

    @Override
    protected List<Contact> doInBackground(String... query) {
        if (mListener != null)
            return mListener.doInBackgroundForLoad(query.length > 0 ? query[0] : "");
        // Without a listener, null is returned and nothing receives it.
        return null;
    }

    @Override
    protected void onPostExecute(List<Contact> contacts) {
        if (mListener != null)
            mListener.onPostLoadExecute(contacts);
    }

    public interface Listener {
        void onPreLoadExecute();

        List<Contact> doInBackgroundForLoad(String query);

        void onPostLoadExecute(List<Contact> contacts);
    }
}
