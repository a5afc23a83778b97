/*
 * Shows a modal progress dialog whose title tells whether contacts are being added or deleted, and
 * keeps one instance under FRAGMENT_TAG. show() reuses a found instance, retargets it and updates
 * its type, and adds it only if it is not already added. hideIfNeeded() dismisses it. The type
 * survives recreation through the saved state and reaches the title either when the dialog is
 * shown or, for a dialog already on screen, at once in setType.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.obritra.dualapps.R;
import com.obritra.dualapps.base.theme.ThemeManager;

public class ProgressDialogFragment extends DialogFragment {

    public static final int TYPE_ADD = 1;
    public static final int TYPE_DELETE = 2;
    private static final String FRAGMENT_TAG = "progress_dialog";
    private static final String EXTRA_TYPE = "type";

    private int mType;

    /**
     * Returns null only when fm is null. Otherwise the result may be an existing dialog: calling
     * with TYPE_DELETE while an add dialog is up just switches its title to the delete text.
     */
    public static DialogFragment show(FragmentManager fm, Fragment target, int type) {
        if(fm == null)
            return null;
        ProgressDialogFragment f = (ProgressDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        // If the fragment is found, we should update it instead
        if(f == null)
            f = new ProgressDialogFragment();
        f.setTargetFragment(target, 0);
        f.setType(type);
        // If it is not added, we show the fragment
        if (!f.isAdded())
            f.show(fm, FRAGMENT_TAG);
        return f;
    }

    public static void hideIfNeeded(FragmentManager fm) {
        if(fm == null) {
            return;
        }
        ProgressDialogFragment f = (ProgressDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (f != null && f.isAdded())
            f.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(EXTRA_TYPE);
        }
        // Back presses and outside touches cannot close the dialog, so it goes away only through
        // dismiss, as in hideIfNeeded.
        setCancelable(false);
    }

    public void setType(int type) {
        mType = type;
        // An already shown dialog takes the new title at once.
        TextView title = getDialog() != null ? getDialog().findViewById(R.id.progress_title) : null;
        if (title != null) {
            title.setText(getTitleRes());
        }
    }

    private int getTitleRes() {
        // Any value other than TYPE_DELETE, including 0 from an unset field, gives the adding
        // title.
        if (mType != TYPE_DELETE)
            return R.string.adding_contact_dialog_title;
        return R.string.delete_contact_dialog_title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeManager.getDialogTheme());
        builder.setView(R.layout.progress_layout)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // The custom title view is looked up once the dialog is shown, and this step is skipped if
        // the fragment is no longer added.
        dialog.setOnShowListener(dialogInterface -> {
            if (!isAdded()) {
                return;
            }
            TextView title = dialog.findViewById(R.id.progress_title);
            if (title != null) {
                title.setText(getTitleRes());
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(EXTRA_TYPE, mType);
        super.onSaveInstanceState(outState);
    }
}
