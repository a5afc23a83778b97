/*
 * RecyclerView adapter that lists storage roots as single-choice rows, each with an icon, a title
 * and a radio button. The chosen index lives in mSelectedPosition and starts at 0, so the first
 * root counts as chosen before any tap. A row click moves the index and rebinds the old and new
 * rows, and getSelectedRoot reads the root at that index.
 */
package com.obritra.dualapps.modules.storages.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.utils.Utils;

import java.util.List;

public class DestinationChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "DestinationChooserAdapter";
    private List<RootInfo> mRoots;
    private LayoutInflater mInflater;
    private int mSelectedPosition;

    DestinationChooserAdapter(Context context, List<RootInfo> roots) {
        mInflater = LayoutInflater.from(context);
        mRoots = roots;
    }

    /**
     * Throws IndexOutOfBoundsException if the list is empty, because the index defaults to 0.
     */
    RootInfo getSelectedRoot() {
        return mRoots.get(mSelectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_destination_chooser, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            RootInfo root = mRoots.get(position);
            Holder realHolder = (Holder) holder;
            realHolder.ivIcon.setImageResource(root.derivedIcon);
            String title = Utils.getRootTitle(root, holder.itemView.getContext());
            // A missing title is shown as empty text.
            if (title == null) title = "";
            realHolder.tvTitle.setText(title);
            // The checked state comes from the index at bind time, so recycled views do not keep a
            // stale check.
            realHolder.rbCheck.setChecked(mSelectedPosition == position);
        }
    }

    @Override
    public int getItemCount() {
        return mRoots.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        RadioButton rbCheck;

        Holder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.icon);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            rbCheck = itemView.findViewById(R.id.rbCheck);

            // Clicking the selected row does nothing. Otherwise, say the selection is 0 and row 3
            // is clicked: the index becomes 3, that radio button flips at once, and rows 0 and 3
            // are rebound so row 0 becomes unchecked.
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() != mSelectedPosition) {
                    int prePos = mSelectedPosition;
                    mSelectedPosition = getAdapterPosition();
                    rbCheck.setChecked(!rbCheck.isChecked());
                    notifyItemChanged(prePos);
                    notifyItemChanged(mSelectedPosition);
                }
            });

        }
    }
}
