/*
 * Shows a small popup menu next to a row of the dual apps list, offering "uninstall" and "app
 * info" actions for a single app. The static show method builds the popup and places it below the
 * anchor view, or above it when there is not enough room. A tap on either item is forwarded to the
 * listener along with the app, and then the popup closes. Every dismissal notifies the listener
 * once and then drops it, so no callback fires after the menu is gone.
 */
package com.obritra.dualapps.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obritra.dualapps.R;
import com.obritra.dualapps.utils.ApplicationInfoWrapper;

/**
 * The context menu view for dual apps list.
 */
public class DAContextMenu extends PopupWindow implements View.OnClickListener {
    /**
     * Callbacks raised by the menu: one for each item, plus one when the popup closes for any
     * reason.
     */
    public interface ContextMenuItemListener {
        void uninstallDualApp(ApplicationInfoWrapper appInfoWrap);

        void openAppInfo(ApplicationInfoWrapper appInfoWrap);

        void onDismissContextMenu();
    }

    /**
     * Set by show and cleared on dismissal, so isVisible reflects whether this instance is
     * currently on screen.
     */
    private boolean visible;
    /**
     * Nulled in dismiss, so any later click or dismissal reaches no listener.
     */
    private ContextMenuItemListener listener;
    /**
     * Measured height of the whole inflated menu, computed once in the constructor and used by
     * show to decide the placement.
     */
    private int popupHeight;
    private final ApplicationInfoWrapper appInfoWrapper;


    public static DAContextMenu show(Context context, View anchorView, ContextMenuItemListener listener,
                                     ApplicationInfoWrapper appInfoWrapper) {
        final DAContextMenu contextMenu = new DAContextMenu(context, listener, appInfoWrapper);
        int[] popupItemLocation = new int[2];
        anchorView.getLocationOnScreen(popupItemLocation);
        // Stays 0 when the platform resource cannot be found, which lets the popup be clamped
        // right up to the top of the screen.
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int popUpGap = context.getResources().getDimensionPixelSize(R.dimen.popup_margin);
        int yOffset;
        // Drop-down case, used when the anchor's screen top plus its height plus the popup height
        // still fits within the screen height.
        if (popupItemLocation[1] + contextMenu.popupHeight + anchorView.getHeight() <=
                screenHeight) {
            yOffset = popUpGap;
            contextMenu.showAsDropDown(anchorView, 0, yOffset);
        } else {
            // Offset measured from the anchor's bottom edge that puts the popup's bottom a gap
            // above the anchor's top. For example, with popup 300, anchor height 100 and gap 16,
            // the offset is -416, so an anchor spanning 1800 to 1900 gets a popup spanning 1484 to
            // 1784.
            int availableHeightAboveAnchor = -contextMenu.popupHeight - anchorView.getHeight() - popUpGap;
            // The popup is not allowed to rise above the status bar. With status bar 60, anchor
            // top 1800 and anchor height 100, the limit is 60 - 1800 - 100 = -1840; since -416 is
            // above that limit, -416 is kept.
            yOffset = availableHeightAboveAnchor >= statusBarHeight - popupItemLocation[1] - anchorView.getHeight() ?
                    availableHeightAboveAnchor :
                    statusBarHeight - popupItemLocation[1] - anchorView.getHeight();
            contextMenu.showAsDropDown(anchorView, 0, yOffset);
        }
        // Set after showing the popup, so a caller can check isVisible on the instance that show
        // returns.
        contextMenu.visible = true;
        return contextMenu;
    }

    public void hide() {
        dismiss();
        visible = false;
    }

    /**
     * Covers every way the popup closes, including an outside touch, hide and an item click.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissContextMenu();
        }
        visible = false;
        // Clearing the listener means a second dismiss call does not raise onDismissContextMenu
        // again.
        listener = null;
    }

    private DAContextMenu(@NonNull Context context, ContextMenuItemListener listener,
                          ApplicationInfoWrapper appInfoWrap) {
        super(context);
        this.listener = listener;
        this.appInfoWrapper = appInfoWrap;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View menuView = layoutInflater.inflate(R.layout.dualapps_menu_layout, null);
        setContentView(menuView);
        menuView.findViewById(R.id.uninstall_dualapps).setOnClickListener(this);
        menuView.findViewById(R.id.dualapp_info).setOnClickListener(this);

        // Stays 0 when the menu layout has no LinearLayout children, which leaves the popup with
        // zero width.
        int maxWidth = 0;

        ViewGroup menuLayout = (ViewGroup) menuView;
        // The width is taken from the widest LinearLayout child, each measured without
        // constraints, so every item fits on a single line.
        for (int index = 0; index < menuLayout.getChildCount(); index++) {
            View child = menuLayout.getChildAt(index);
            if (child instanceof LinearLayout) {
                child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                if (child.getMeasuredWidth() > maxWidth) maxWidth = child.getMeasuredWidth();
            }
        }

        // The whole menu is measured unconstrained here, because show needs popupHeight before
        // anything is laid out.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.popupHeight = menuView.getMeasuredHeight();
        this.setWidth(maxWidth);
        this.setContentView(menuView);
        // Being both focusable and outside-touchable lets a touch outside the menu dismiss it.
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setBackgroundDrawable(context.getDrawable(R.drawable.dualapps_menu_pill_background));
        this.setElevation(context.getResources().getDimensionPixelSize(R.dimen.popup_elevation));
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onClick(View anchorView) {
        // The listener is called before hide, because hide clears the listener through dismiss.
        if (listener != null) {
            if (anchorView.getId() == R.id.uninstall_dualapps) {
                listener.uninstallDualApp(this.appInfoWrapper);
            } else if (anchorView.getId() == R.id.dualapp_info) {
                listener.openAppInfo(this.appInfoWrapper);
            }
        }
        hide();
    }
}
