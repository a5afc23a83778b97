/*
 * Pairs one storage root with the click listener the roots list runs for its row; both are fixed
 * when the item is built.
 */
package com.obritra.dualapps.modules.storages.sidebar;

import android.view.View;

import com.obritra.dualapps.modules.storages.base.RootInfo;

/**
 * A roots list entry for one storage root.
 */
public class DashboardListItem extends Item {
    public final RootInfo root;
    public final View.OnClickListener listener;

    public DashboardListItem(RootInfo root, View.OnClickListener listener) {
        this.root = root;
        this.listener = listener;
    }
}
