package com.obritra.dualapps.modules.storages.selection;

import android.net.Uri;

/**
 * Keeps the selection of a list; the predicate decides which documents may be selected.
 */
public class SelectionHelper {
    private final Selection mSelection = new Selection();
    private final SelectionPredicate mPredicate;

    public SelectionHelper(SelectionPredicate predicate) {
        mPredicate = predicate;
    }

    /**
     * Selects or unselects the document; false when the predicate refuses.
     */
    public boolean toggle(Uri uri) {
        boolean next = !mSelection.contains(uri);
        if (!mPredicate.canSetStateForId(uri, next)) {
            return false;
        }
        if (next) {
            mSelection.add(uri);
        } else {
            mSelection.remove(uri);
        }
        return true;
    }

    public boolean isSelected(Uri uri) {
        return mSelection.contains(uri);
    }

    public boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    /**
     * A copy, so the caller can keep it while this selection changes.
     */
    public Selection getSelection() {
        Selection copy = new Selection();
        for (Uri uri : mSelection) {
            copy.add(uri);
        }
        return copy;
    }

    public void clearSelection() {
        mSelection.clear();
    }

    public abstract static class SelectionPredicate {
        public abstract boolean canSetStateForId(Uri uri, boolean nextState);
    }
}
