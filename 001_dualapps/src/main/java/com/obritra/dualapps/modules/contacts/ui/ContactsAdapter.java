/*
 * Lists contacts in a RecyclerView, with a header on the first row of each phonebook-label group.
 * setContacts diffs the old list against the new one and dispatches fine-grained updates, while
 * edit-mode and selection changes redraw every row. In edit mode each row shows a checkbox,
 * checked when its contact id is in the selected set, and long-click is turned off. Clicks go to
 * Listener, and photos load through the ContactPhotoManager given by setPhotoLoader.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obritra.dualapps.R;
import com.obritra.dualapps.base.theme.ThemeManager;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.photomanager.ContactPhotoManager;
import com.obritra.dualapps.modules.contacts.util.DiffCallback;
import com.obritra.dualapps.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both view types use the same layout; the type only decides whether the header text is shown.
     */
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int HEADER_VIEW_TYPE = 1;

    /**
     * Holds the adapter's own copy of the contacts, filled by setContacts.
     */
    private List<Contact> mContacts = new ArrayList<>();
    /**
     * Holds the ids of the checked contacts.
     */
    private Set<Long> mSelectedContacts = new ArraySet<>();

    private boolean mEdit;
    private ContactPhotoManager mPhotoLoader;
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    ContactsAdapter() {

    }

    public void setContacts(List<Contact> contacts) {
        // The diff must be computed before mContacts is cleared, since mContacts is passed to it
        // as the old list. A null argument leaves the adapter empty.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new DiffCallback(mContacts, contacts));

        if (mContacts == null) {
            mContacts = new ArrayList<>();
        } else {
            mContacts.clear();
        }
        if (contacts != null) {
            mContacts.addAll(contacts);
        }
        diffResult.dispatchUpdatesTo(this);
    }

    public void setEdit(boolean edit) {
        // Redraws everything only on a real change, because every row's checkbox visibility and
        // long-click handling depend on this flag.
        if (mEdit != edit) {
            mEdit = edit;
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the given ids into the adapter's own set; null clears the selection.
     */
    public void setSelectedContacts(Set<Long> selectedContacts) {
        if (mSelectedContacts == null) {
            mSelectedContacts = new ArraySet<>();
        } else {
            mSelectedContacts.clear();
        }
        if (selectedContacts != null) {
            mSelectedContacts.addAll(selectedContacts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header when it is first or its label differs from the row above. Example:
        // labels A, A, B give header, item, header.
        return position == 0 || !mContacts.get(position - 1).getPhoneBookLabel().equals(
                mContacts.get(position).getPhoneBookLabel()) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.contact_list_item_view;
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        Contact contact = mContacts.get(position);
        Log.d("ContactsManagerFragment", "name: " + contact.getDisplayName());

        // header
        switch (getItemViewType(position)) {
            case HEADER_VIEW_TYPE:
                holder.headerView.setText(contact.getPhoneBookLabel());
                holder.headerView.setVisibility(View.VISIBLE);
                break;
            default:
                // INVISIBLE still takes layout space, so rows without a header keep the same
                // layout as header rows.
                holder.headerView.setVisibility(View.INVISIBLE);
        }

        holder.nameView.setText(contact.getDisplayName());
        holder.checkbox.setVisibility(mEdit ? View.VISIBLE : View.GONE);
        // The checked state follows the selection set even when the checkbox is hidden.
        holder.checkbox.setChecked(mSelectedContacts.contains(contact.getId()));
        // The listener is set again on every bind and captures the contact bound at this position.
        holder.itemContainer.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onItemClick(contact);
            }
        });

        if (mEdit) {
            // Long-click is off in edit mode. Outside it, the click is left unconsumed when no
            // listener is set.
            holder.itemContainer.setOnLongClickListener(null);
        } else {
            holder.itemContainer.setOnLongClickListener(view -> {
                if (mListener != null) {
                    return mListener.onItemLongClick(contact);
                }
                return false;
            });
        }

        bindPhoto(holder.photoView, contact);
    }

    @Override
    public int getItemCount() {
        return mContacts != null ? mContacts.size() : 0;
    }

    private void bindPhoto(final ImageView photoView, Contact contact) {
        // Set the photo, if found
        long photoId = 0;
        // A photo id of zero or below is treated as having no photo.
        if (contact.getPhotoId() > 0) {
            photoId = contact.getPhotoId();
        }
        boolean darkTheme = ThemeManager.isDarkTheme();

        // A positive photo id loads a thumbnail. Otherwise the photo Uri is used, and a default
        // image request is built only when there is no Uri.
        if (photoId != 0) {
            getPhotoLoader().loadThumbnail(photoView, photoId, darkTheme, true, null);
        } else {
            String photoUriStr = contact.getPhotoUri();
            final Uri photoUri = photoUriStr == null ? null : Uri.parse(photoUriStr);
            final ContactPhotoManager.DefaultImageRequest
                    defaultImageRequest = photoUri == null ?
                    getDefaultImageRequestFromCursor(contact) : null;
            getPhotoLoader().loadDirectoryPhoto(photoView, photoUri, darkTheme, true,
                    defaultImageRequest);
        }
    }

    /**
     * Returns a circular {@link ContactPhotoManager.DefaultImageRequest} built from the
     * contact's display name and lookup key.
     *
     * @param contact
     */
    public ContactPhotoManager.DefaultImageRequest getDefaultImageRequestFromCursor(Contact contact) {
        String displayName = contact.getDisplayName();
        String lookupKey = contact.getLookupKey();
        return new ContactPhotoManager.DefaultImageRequest(displayName, lookupKey, true /* isCircular */);
    }

    public void setPhotoLoader(ContactPhotoManager photoLoader) {
        mPhotoLoader = photoLoader;
    }

    /**
     * setPhotoLoader must be called before rows are bound, because bindPhoto calls this result
     * directly.
     */
    protected ContactPhotoManager getPhotoLoader() {
        return mPhotoLoader;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View itemContainer;
        final ImageView photoView;
        final TextView nameView;
        final CheckBox checkbox;
        final TextView headerView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // All five views are looked up in the single shared row layout.
            itemContainer = itemView.findViewById(R.id.item_container);
            photoView = itemView.findViewById(R.id.photo_view);
            nameView = itemView.findViewById(R.id.name_view);
            checkbox = itemView.findViewById(R.id.checkbox);
            headerView = itemView.findViewById(R.id.header_text);
        }
    }

    /**
     * onItemClick fires for every click. onItemLongClick fires only outside edit mode, and its
     * return value decides whether the long-click is consumed.
     */
    public interface Listener {
        void onItemClick(Contact contact);

        boolean onItemLongClick(Contact contact);
    }
}
