package com.obritra.dualapps.modules.storages.activities;

import android.app.Activity;

import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.State;

/**
 * A screen of the file module: it owns the shown State and answers the list's taps.
 */
public abstract class FilesBaseActivity extends Activity {
    protected State mState;

    public State getDisplayState() {
        return mState;
    }

    public abstract void openFolder(DocumentInfo folder);

    /**
     * Returns true when the file was taken as this screen's result.
     */
    public abstract boolean onDocumentPicked(DocumentInfo doc);
}
