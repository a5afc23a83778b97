/*
 * Shows a dialog with two choices, create a new contact or add existing contacts. The chosen index
 * goes to the target fragment through Listener. show reuses any instance already registered under
 * the tag, so repeated calls do not stack dialogs.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.obritra.dualapps.R;
import com.obritra.dualapps.base.theme.ThemeManager;

public class AddContactDialogFragment extends DialogFragment {
    private static final String FRAGMENT_TAG = "add_contact";

    /**
     * These values match the order in which onCreateDialog adds the items: index 0 is create new,
     * index 1 is add existing.
     */
    public static final int ACTION_CREATE_NEW = 0;
    public static final int ACTION_ADD_EXISTING = 1;

    public static void show(FragmentManager fragmentManager, Fragment targetFragment) {
        if (fragmentManager == null) return;

        AddContactDialogFragment fragment =
                (AddContactDialogFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new AddContactDialogFragment();
        }

        // The target is set again on every call, and the selection is delivered to it.
        fragment.setTargetFragment(targetFragment, 0);
        if (!fragment.isAdded()) {
            // Skips show when the fragment is already added.
            fragment.show(fragmentManager, FRAGMENT_TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.add_contact_dialog_item_view);
        adapter.add(getString(R.string.create_new_contact));
        adapter.add(getString(R.string.add_existing_contacts));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), getDialogTheme());
        builder.setTitle(R.string.add_contact_dialog_title)
                .setAdapter(adapter, (dialog, which) -> onAddOptionSelected(which));
        return builder.create();
    }

    private int getDialogTheme() {
        if (ThemeManager.isDarkTheme()) {
            return R.style.AlertDialogThemeDark;
        }
        return R.style.AlertDialogTheme;
    }

    private void onAddOptionSelected(int which) {
        // The selection is dropped silently when there is no target or the target does not
        // implement Listener.
        if (getTargetFragment() instanceof Listener) {
            ((Listener) getTargetFragment()).onAddOptionSelected(which);
        }
    }

    public interface Listener {
        void onAddOptionSelected(int actionCode);
    }
}
