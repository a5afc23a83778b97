/*
 * Dialog fragment that asks the user to pick a destination root for a move, copy or extract of the
 * current selection. onCreate reads the state, selection and operation mode from the arguments and
 * fetches the providers cache. onCreateView titles the dialog by mode and lists the destination
 * roots that the cache gives for the state. Done passes the chosen root's URI to the parent
 * DirectoryFragment's transferDocuments and closes the dialog; Cancel only closes it.
 * onCreateDialog anchors the window at the bottom centre.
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

public class DestinationChooserFragment extends DialogFragment {
    public static final String EXTRA_STATE = "STATE";
    public static final String EXTRA_SELECTION = "SELECTION";
    public static final String EXTRA_OPMODE = "OPMODE";

    private DestinationChooserAdapter adapter;
    private Selection selection;
    private State state;
    private int opMode;
    private ProvidersCache provider;

    /**
     * Arguments must be set before this runs; with none, getArguments() returns null and the reads
     * throw.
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
     * A mode other than the three cases leaves the layout's default title.
     */
    private void initView(View root) {
        TextView tvTitle = root.findViewById(R.id.tvTitle);
        // Operation modes: 4 = move, 1 = copy, 2 = extract
        switch (opMode) {
            case DirectoryFragment.OP_MOVE:
                tvTitle.setText(R.string.menu_move);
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
        // The adapter preselects the first root, so Done works without a tap unless the list is
        // empty.
        adapter = new DestinationChooserAdapter(getContext(), provider.getPickerDestinationRoot(state));
        rvDestinations.setAdapter(adapter);
        // Any exception while reading the selected root or casting the parent is printed and
        // swallowed; the dialog closes either way. With no parent fragment, nothing is
        // transferred.
        root.findViewById(R.id.tvDone).setOnClickListener(v -> {
            try {
                RootInfo destinationRoot = adapter.getSelectedRoot();
                DirectoryFragment fragment = (DirectoryFragment) getParentFragment();
                if(fragment != null){
                    // The destination is given only as the root's URI, with null as the second
                    // argument.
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
        // Builds a plain Dialog with this fragment's theme and then adjusts its window attributes.
        Dialog dialog = new Dialog(getContext(), getTheme());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // verticalMargin is a fraction of the container height, so 0.1f lifts the bottom-anchored
        // dialog off the edge.
        lp.verticalMargin = 0.1f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Drops the reference to the cache when the fragment is destroyed.
        provider = null;
        super.onDestroy();
    }

}
