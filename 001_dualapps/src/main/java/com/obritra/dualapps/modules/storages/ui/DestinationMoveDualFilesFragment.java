/*
 * Dialog fragment for choosing the destination root when moving, copying or extracting the current
 * selection. onCreate reads the state, selection and operation mode from the arguments and gets
 * the providers cache. onCreateView sets a mode-specific title and fills a single-choice list with
 * the destination roots the cache gives for that state. Done hands the chosen root's URI to the
 * parent DirectoryFragment's transferDocuments and dismisses; Cancel just dismisses.
 * onCreateDialog places the window at the bottom centre.
 */
package com.obritra.dualapps.modules.storages.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.dirlist.DirectoryFragment;
import com.obritra.dualapps.modules.storages.roots.ProvidersCache;
import com.obritra.dualapps.modules.storages.selection.Selection;

public class DestinationMoveDualFilesFragment extends DialogFragment {
    public static final String EXTRA_STATE = "STATE";
    public static final String EXTRA_SELECTION = "SELECTION";
    public static final String EXTRA_OPMODE = "OPMODE";

    private DestinationChooserAdapter adapter;
    private Selection selection;
    private State state;
    private int opMode;
    private ProvidersCache provider;

    /**
     * Expects its arguments to be set first; without them, getArguments() returns null and these
     * reads throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = DualAppsApplication.getProvidersCache(getContext());
        state = getArguments().getParcelable(EXTRA_STATE);
        selection = getArguments().getParcelable(EXTRA_SELECTION);
        opMode = getArguments().getInt(EXTRA_OPMODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_destination_chooser, container, false);
        initView(root);
        return root;
    }

    /**
     * A mode outside the three cases keeps the title from the layout.
     */
    private void initView(View root) {
        TextView tvTitle = root.findViewById(R.id.tvTitle);
        // Operation modes: 4 = move, 1 = copy, 2 = extract
        switch (opMode) {
            case DirectoryFragment.OP_MOVE:
                // The move title here uses the menu_move_file string.
                tvTitle.setText(R.string.menu_move_file);
                break;
            case DirectoryFragment.OP_COPY:
                tvTitle.setText(R.string.menu_copy);
                break;
            case 2:
                tvTitle.setText(R.string.menu_extract);
                break;
        }
        RecyclerView rvDestinations = root.findViewById(R.id.rvDestinations);
        rvDestinations.setNestedScrollingEnabled(false);
        rvDestinations.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The first root starts out selected in the adapter, so Done needs no tap unless the list
        // is empty.
        adapter = new DestinationChooserAdapter(getContext(), provider.getPickerDestinationRoot(state));
        rvDestinations.setAdapter(adapter);
        // Exceptions from reading the selected root or casting the parent are printed and ignored,
        // and the dialog is dismissed in every case. No transfer happens when there is no parent
        // fragment.
        root.findViewById(R.id.tvDone).setOnClickListener(v -> {
            try {
                RootInfo destinationRoot = adapter.getSelectedRoot();
                DirectoryFragment fragment = (DirectoryFragment) getParentFragment();
                if (fragment != null) {
                    // The target is passed only as the root URI, with null as the second argument.
                    fragment.transferDocuments(selection, null, destinationRoot.getUri(), opMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        });
        root.findViewById(R.id.tvCancel).setOnClickListener(v -> dismiss());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Creates a plain Dialog with the fragment's theme before adjusting its window.
        Dialog dialog = new Dialog(getContext(), getTheme());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // verticalMargin is a fraction of the container height; 0.1f keeps the bottom-anchored
        // dialog off the screen edge.
        lp.verticalMargin = 0.1f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Releases the cache reference on destroy.
        provider = null;
        super.onDestroy();
    }

}
