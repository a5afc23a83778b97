/*
 * Loads the storage roots of a ProvidersCache off the main thread and hands them to the loader's
 * client. The last result is kept, so a restart delivers it at once. The loader registers with the
 * cache on each start and unregisters on reset.
 */
package com.obritra.dualapps.modules.storages.roots;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;

import java.util.Collection;

/**
 * Loads the roots of ProvidersCache in the background; loads again after updateAsync.
 */
public class RootsLoader extends AsyncTaskLoader<Collection<RootInfo>> {
    private final ProvidersCache mProviders;
    private Collection<RootInfo> mResult;

    public RootsLoader(Context context, ProvidersCache providers, State state) {
        super(context);
        mProviders = providers;
    }

    @Override
    public Collection<RootInfo> loadInBackground() {
        return mProviders.getRootsBlocking();
    }

    @Override
    public void deliverResult(Collection<RootInfo> result) {
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        mProviders.register(this);
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged is true when onContentChanged came while the loader was stopped, so a
        // change missed then still triggers a reload. A null result means nothing has loaded yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mProviders.unregister(this);
        mResult = null;
    }
}
