/*
 * Supplies the swipe-helper callback for a file list. A static factory stores the selection
 * helper, the selection predicate and the hosting activity on a new instance. The overrides then
 * decide how list rows respond: moves are always accepted, movement flags are zero, drawing and
 * item-touch handling do nothing, and a swipe with direction 0 resets a BaseSwipeViewHolder's
 * state to 0.
 */
package com.obritra.dualapps.modules.storages.swipe;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.obritra.dualapps.modules.storages.activities.FilesBaseActivity;
import com.obritra.dualapps.modules.storages.dirlist.BaseSwipeViewHolder;
import com.obritra.dualapps.modules.storages.selection.SelectionHelper;

public class SwipeHelperCallback extends SwipeHelperExtension.Callback {
    SelectionHelper.SelectionPredicate mSelectionPredicate;
    private SelectionHelper mSelectionHelper;
    private FilesBaseActivity mActivity;

    /**
     * Fills the fields directly instead of through a constructor. The activity must be a
     * FilesBaseActivity, or the cast throws ClassCastException.
     */
    public static SwipeHelperCallback getInstance(
            Activity activity,
            SelectionHelper selectionHelper,
            SelectionHelper.SelectionPredicate selectionPredicate) {
        SwipeHelperCallback swipeHelperCallback = new SwipeHelperCallback();

        swipeHelperCallback.mSelectionHelper = selectionHelper;
        swipeHelperCallback.mSelectionPredicate = selectionPredicate;
        swipeHelperCallback.mActivity = (FilesBaseActivity) activity;

        return swipeHelperCallback;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reports every requested move as accepted, without changing any data.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only direction 0 on a BaseSwipeViewHolder is handled; other directions or holder types
        // are ignored.
        if (direction == 0 && viewHolder instanceof BaseSwipeViewHolder) {
            ((BaseSwipeViewHolder) viewHolder).setState(0);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returns 0 for every holder, so no movement flags are ever set.
        return 0;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Keeps only the base class's clean-up for the row.
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onItemTouch(MotionEvent event, View target) {
    }

}
