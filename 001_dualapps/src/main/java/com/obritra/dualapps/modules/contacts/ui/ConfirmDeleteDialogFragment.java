/*
 * Asks the user to confirm a delete, and reports only the OK choice to the target fragment through
 * Listener. show reuses an instance already under the tag and shows it only if it is not yet
 * added. The dialog theme comes from ThemeManager.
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

import com.obritra.dualapps.R;
import com.obritra.dualapps.base.theme.ThemeManager;

public class ConfirmDeleteDialogFragment extends DialogFragment {
    private static final String FRAGMENT_TAG = "confirm_delete";

    public static void show(@NonNull FragmentManager fragmentManager, Fragment targetFragment) {
        // Looks up any existing instance by tag so only one confirm dialog is shown at a time.
        ConfirmDeleteDialogFragment fragment =
                (ConfirmDeleteDialogFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ConfirmDeleteDialogFragment();
        }

        // The target fragment receives onDeleteConfirmed when the user presses OK.
        fragment.setTargetFragment(targetFragment, 0);
        if (!fragment.isAdded()) {
            fragment.show(fragmentManager, FRAGMENT_TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeManager.getDialogTheme());
        builder.setTitle(R.string.confirm_delete_dialog_title)
                .setMessage(R.string.confirm_delete_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> handleDeleteConfirmed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        return builder.create();
    }

    private void handleDeleteConfirmed() {
        // The confirmation is ignored when the target is missing or is not a Listener.
        if (getTargetFragment() instanceof Listener) {
            ((Listener) getTargetFragment()).onDeleteConfirmed();
        }
    }

    public interface Listener {
        void onDeleteConfirmed();
    }
}
