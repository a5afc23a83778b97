/*
 * Extends ItemTouchHelper with a listener that reports each touch event on the list, with the row
 * view under it, to a Callback that also drives the swipe handling.
 */
package com.obritra.dualapps.modules.storages.swipe;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * ItemTouchHelper that also passes every touch on the list to its callback, with the row under it.
 */
public class SwipeHelperExtension extends ItemTouchHelper {
    private final Callback mCallback;

    public SwipeHelperExtension(Callback callback) {
        super(callback);
        mCallback = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // findChildViewUnder returns null when the point is over no row, so the target
                    // may be null.
                    mCallback.onItemTouch(e, rv.findChildViewUnder(e.getX(), e.getY()));
                    // Never intercepts, so the list and the swipe handling still receive the
                    // gesture.
                    return false;
                }
            });
        }
    }

    public abstract static class Callback extends ItemTouchHelper.Callback {
        public abstract void onItemTouch(MotionEvent event, View target);
    }
}
