package com.obritra.dualapps.modules.storages.dirlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that can be swiped aside; state 0 is the row at rest.
 */
public class BaseSwipeViewHolder extends RecyclerView.ViewHolder {
    public BaseSwipeViewHolder(View itemView) {
        super(itemView);
    }

    public void setState(int state) {
        if (state == 0) {
            itemView.setTranslationX(0);
        }
    }
}
