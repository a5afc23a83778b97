package com.obritra.dualapps.modules.storages.roots;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The roots of the dual documents provider and of the main storage provider, loaded once and
 * reloaded on request.
 */
public class ProvidersCache {
    private static final String TAG = "ProvidersCache";
    private static final String[] AUTHORITIES = {RootInfo.AUTHORITY_DUAL, RootInfo.AUTHORITY_STORAGE};

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<RootsLoader> mLoaders = new CopyOnWriteArraySet<>();
    private volatile List<RootInfo> mRoots;

    public ProvidersCache(Context context) {
        mContext = context;
    }

    /**
     * Drops the loaded roots when forceRefresh is set, then has every started RootsLoader load
     * and deliver again.
     */
    public void updateAsync(boolean forceRefresh) {
        if (forceRefresh) {
            mRoots = null;
        }
        mHandler.post(() -> {
            for (RootsLoader loader : mLoaders) {
                loader.onContentChanged();
            }
        });
    }

    /**
     * Loads the roots on first use; may block on the providers, so call it off the main thread.
     */
    public List<RootInfo> getRootsBlocking() {
        List<RootInfo> roots = mRoots;
        if (roots == null) {
            roots = new ArrayList<>();
            for (String authority : AUTHORITIES) {
                try (Cursor cursor = mContext.getContentResolver().query(
                        DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        roots.add(RootInfo.fromCursor(authority, cursor));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load roots of " + authority + ": " + e);
                }
            }
            mRoots = roots;
        }
        return new ArrayList<>(roots);
    }

    /**
     * The roots a selection can be moved or copied to: every root but the one shown.
     */
    public List<RootInfo> getPickerDestinationRoot(State state) {
        List<RootInfo> result = new ArrayList<>();
        Uri current = state != null && state.stack.root != null ? state.stack.root.getUri() : null;
        for (RootInfo root : getRootsBlocking()) {
            if (!root.getUri().equals(current)) {
                result.add(root);
            }
        }
        return result;
    }

    public RootInfo getRoot(Uri rootUri) {
        for (RootInfo root : getRootsBlocking()) {
            if (root.getUri().equals(rootUri)) {
                return root;
            }
        }
        return null;
    }

    public RootInfo getPrimaryRoot() {
        for (RootInfo root : getRootsBlocking()) {
            if (root.isPrimary()) {
                return root;
            }
        }
        return null;
    }

    void register(RootsLoader loader) {
        mLoaders.add(loader);
    }

    void unregister(RootsLoader loader) {
        mLoaders.remove(loader);
    }
}
