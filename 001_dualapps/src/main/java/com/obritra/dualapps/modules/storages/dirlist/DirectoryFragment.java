/*
 * Lists the children of the shown folder in a RecyclerView and turns taps and long presses into
 * folder navigation, picks, or a file selection that can then be moved or copied. onCreateView
 * builds the list, the SelectionHelper with its files-only predicate, and the swipe helper. It
 * then calls load, which queries the provider on a worker thread and swaps the results into mDocs
 * on the main thread. The predicate, the adapter and the click handlers all read mDocs and the
 * SelectionHelper. transferDocuments copies on a worker thread and calls load again when done.
 */
package com.obritra.dualapps.modules.storages.dirlist;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritra.dualapps.DualAppsApplication;
import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.storages.activities.FilesBaseActivity;
import com.obritra.dualapps.modules.storages.base.DocumentInfo;
import com.obritra.dualapps.modules.storages.base.RootInfo;
import com.obritra.dualapps.modules.storages.base.State;
import com.obritra.dualapps.modules.storages.selection.Selection;
import com.obritra.dualapps.modules.storages.selection.SelectionHelper;
import com.obritra.dualapps.modules.storages.swipe.SwipeHelperCallback;
import com.obritra.dualapps.modules.storages.swipe.SwipeHelperExtension;
import com.obritra.dualapps.modules.storages.ui.DestinationChooserFragment;
import com.obritra.dualapps.modules.storages.ui.DestinationMoveDualFilesFragment;
import com.obritra.dualapps.modules.storages.utils.Utils;
import com.obritra.dualapps.utils.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The documents of the folder on top of the activity's stack. A tap opens a folder or picks a
 * file; a long press selects files, which Move or Copy send to another root.
 */
public class DirectoryFragment extends Fragment {
    private static final String TAG = "DirectoryFragment";
    /**
     * Operation codes carried in EXTRA_OPMODE to the destination dialog; transferDocuments deletes
     * the source only for OP_MOVE.
     */
    public static final int OP_COPY = 1;
    public static final int OP_MOVE = 4;
    private static final int SELECTED_COLOR = 0xFFBBDEFB;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<DocumentInfo> mDocs = new ArrayList<>();
    private final RecyclerView.Adapter<DocumentHolder> mAdapter = new DocumentsAdapter();
    private SelectionHelper mSelectionHelper;
    private View mSelectionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        FilesBaseActivity activity = (FilesBaseActivity) getActivity();
        // With only one folder on the stack, the header shows the root title; deeper in, it shows
        // the name of the folder on top of the stack.
        State state = activity.getDisplayState();
        ((TextView) view.findViewById(R.id.tvFolder)).setText(state.stack.size() == 1
                ? Utils.getRootTitle(state.stack.root, activity) : state.stack.peek().displayName);

        // Only files can be moved or copied.
        SelectionHelper.SelectionPredicate predicate = new SelectionHelper.SelectionPredicate() {
            @Override
            public boolean canSetStateForId(Uri uri, boolean nextState) {
                // Looks the uri up among the listed documents: a folder gives false, and a uri not
                // in the current list also gives false, so nothing outside the shown folder
                // passes.
                for (DocumentInfo doc : mDocs) {
                    if (doc.getUri().equals(uri)) {
                        return !doc.isDirectory();
                    }
                }
                return false;
            }
        };
        mSelectionHelper = new SelectionHelper(predicate);

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(mAdapter);
        new SwipeHelperExtension(SwipeHelperCallback.getInstance(activity, mSelectionHelper, predicate))
                .attachToRecyclerView(list);

        mSelectionBar = view.findViewById(R.id.selectionBar);
        view.findViewById(R.id.btnMove).setOnClickListener(v -> showDestinations(OP_MOVE));
        view.findViewById(R.id.btnCopy).setOnClickListener(v -> showDestinations(OP_COPY));
        load();
        return view;
    }

    /**
     * Reads the folder's children off the main thread, sorted by name.
     */
    private void load() {
        // The folder is read here on the main thread, before the worker starts; peek gives the
        // stack's first element, which is the folder shown.
        final DocumentInfo folder = ((FilesBaseActivity) getActivity()).getDisplayState().stack.peek();
        final ContentResolver resolver = getActivity().getContentResolver();
        new Thread(() -> {
            final List<DocumentInfo> docs = new ArrayList<>();
            try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(
                    folder.authority, folder.documentId), null, (Bundle) null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    docs.add(DocumentInfo.fromCursor(folder.authority, cursor));
                }
            } catch (Exception e) {
                // A failed query is only logged; any rows read before the failure are still shown.
                Log.w(TAG, "Cannot list " + folder.documentId + ": " + e);
            }
            // Sorted case-insensitively, so "b.txt" lands between "A.txt" and "C.txt".
            docs.sort(Comparator.comparing(doc -> doc.displayName.toLowerCase()));
            mHandler.post(() -> {
                mDocs.clear();
                mDocs.addAll(docs);
                // Selected uris may be missing from the new list, so the selection is reset with
                // each reload.
                mSelectionHelper.clearSelection();
                mAdapter.notifyDataSetChanged();
                updateSelectionBar();
            });
        }).start();
    }

    private void onDocumentClick(DocumentInfo doc) {
        FilesBaseActivity activity = (FilesBaseActivity) getActivity();
        // While anything is selected, every tap goes to selection instead of opening or picking.
        if (mSelectionHelper.hasSelection()) {
            toggleSelection(doc);
        } else if (doc.isDirectory()) {
            activity.openFolder(doc);
        } else if (!activity.onDocumentPicked(doc)) {
            toggleSelection(doc);
        }
    }

    private void toggleSelection(DocumentInfo doc) {
        if (mSelectionHelper.toggle(doc.getUri())) {
            mAdapter.notifyDataSetChanged();
            updateSelectionBar();
        }
    }

    private void updateSelectionBar() {
        mSelectionBar.setVisibility(mSelectionHelper.hasSelection() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the destination dialog as a child; the dual root has its own move title.
     */
    private void showDestinations(int opMode) {
        State state = ((FilesBaseActivity) getActivity()).getDisplayState();
        DialogFragment dialog = state.stack.root.isDualApp()
                ? new DestinationMoveDualFilesFragment() : new DestinationChooserFragment();
        Bundle args = new Bundle();
        args.putParcelable(DestinationChooserFragment.EXTRA_STATE, state);
        args.putParcelable(DestinationChooserFragment.EXTRA_SELECTION, mSelectionHelper.getSelection());
        args.putInt(DestinationChooserFragment.EXTRA_OPMODE, opMode);
        dialog.setArguments(args);
        // Shown through the child fragment manager, so the dialog is attached to this fragment.
        dialog.show(getChildFragmentManager(), "destination");
    }

    /**
     * Copies each selected document into destination, or into the top folder of the root at
     * destinationRootUri when destination is null; OP_MOVE then deletes the source. Runs off the
     * main thread and reloads the list when done.
     */
    public void transferDocuments(Selection selection, DocumentInfo destination,
                                  Uri destinationRootUri, int opMode) {
        // The application context is captured so that the worker thread does not need the
        // activity, which may be gone before the copy ends.
        final Context context = getActivity().getApplicationContext();
        new Thread(() -> {
            ContentResolver resolver = context.getContentResolver();
            // parent stays null when the root at destinationRootUri is not among the cached roots.
            Uri parent = null;
            if (destination != null) {
                parent = destination.getUri();
            } else {
                // getRoot may load roots from the providers, a blocking call made here off the
                // main thread.
                RootInfo root = DualAppsApplication.getProvidersCache(context).getRoot(destinationRootUri);
                if (root != null) {
                    // The root's documentId names its top folder, so the files land directly in
                    // the root.
                    parent = DocumentsContract.buildDocumentUri(root.authority, root.documentId);
                }
            }
            for (Uri source : selection) {
                try {
                    DocumentInfo doc = DocumentInfo.fromUri(resolver, source);
                    // The copy gets the source's MIME type and display name, and target is the uri
                    // returned by the destination provider.
                    Uri target = DocumentsContract.createDocument(resolver, parent, doc.mimeType, doc.displayName);
                    try (InputStream in = resolver.openInputStream(source);
                         OutputStream out = resolver.openOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at the end of the stream, which ends the loop; each
                        // chunk is up to 8192 bytes.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The delete runs only after the streams have closed without error, so a
                    // failed copy leaves the source in place.
                    if (opMode == OP_MOVE) {
                        DocumentsContract.deleteDocument(resolver, source);
                    }
                } catch (Exception e) {
                    // A failure skips only this document: moving three files where the second
                    // cannot be read moves the first and third and leaves the second.
                    Log.w(TAG, "Cannot transfer " + source + ": " + e);
                }
            }
            mHandler.post(() -> {
                // The fragment may have been detached during the copy, and load needs its
                // activity.
                if (isAdded()) {
                    load();
                }
            });
        }).start();
    }

    private class DocumentsAdapter extends RecyclerView.Adapter<DocumentHolder> {
        @Override
        public DocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DocumentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_document, parent, false));
        }

        @Override
        public void onBindViewHolder(DocumentHolder holder, int position) {
            // mDoc is rebound for each row because the listeners, set once in the holder's
            // constructor, read it at tap time.
            DocumentInfo doc = mDocs.get(position);
            holder.mDoc = doc;
            holder.mIcon.setImageResource(doc.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
            holder.mTitle.setText(doc.displayName);
            holder.itemView.setBackgroundColor(mSelectionHelper.isSelected(doc.getUri())
                    ? SELECTED_COLOR : Color.TRANSPARENT);
        }

        @Override
        public int getItemCount() {
            return mDocs.size();
        }
    }

    private class DocumentHolder extends BaseSwipeViewHolder {
        final ImageView mIcon;
        final TextView mTitle;
        DocumentInfo mDoc;

        DocumentHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mTitle = itemView.findViewById(R.id.tvTitle);
            itemView.setOnClickListener(v -> onDocumentClick(mDoc));
            // A long press toggles selection directly, even for a file the activity would accept,
            // and returning true consumes the press so no click follows.
            itemView.setOnLongClickListener(v -> {
                toggleSelection(mDoc);
                return true;
            });
        }
    }
}
