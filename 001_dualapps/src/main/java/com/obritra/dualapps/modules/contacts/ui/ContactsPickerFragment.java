/*
 * Shows the contact list with a search box and hands the chosen contacts to the host activity
 * through Listener.onPick. Typing updates the view model's search query. Contacts are loaded when
 * the raw-contact LiveData emits while the view model reports it has not loaded yet, so the no-arg
 * loadContacts() does nothing here. Outside edit mode a tap picks a single contact id. In edit
 * mode taps toggle selection, and the action button passes the whole selected set.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.model.Contact;

import java.util.Set;

public class ContactsPickerFragment extends ContactsListFragment {
    private Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves mListener null, and every pick is then
        // dropped without notice.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getView() != null) {
            EditText editText = getView().findViewById(R.id.search_view);
            editText.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.search_view_divider).setVisibility(View.VISIBLE);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A null Editable becomes an empty query, so the view model never receives
                    // null.
                    mViewModel.setSearchQuery(s != null ? s.toString() : "");
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observing with the view lifecycle owner ends the subscription when the view is
        // destroyed, and each emission reloads with the current search text only while isLoaded()
        // is false.
        mViewModel.getRawContacts().observe(getViewLifecycleOwner(), rawContacts -> {
            if (!mViewModel.isLoaded()) {
                loadContacts(mViewModel.getSearchQueryText());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_picker_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(Contact contact) {
        if (mViewModel.isEdit())
            mViewModel.toggleSelectContact(contact);
        else if (mListener != null)
            mListener.onPick(contact.getId());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.button_action && mListener != null) {
            // LiveData.getValue() returns null when no selection has been set yet, and that null
            // goes to the listener unchanged.
            mListener.onPick(mViewModel.getSelectedContacts().getValue());
        }
    }

    @Override
    protected void loadContacts() {
        // Contacts are loaded once raw contacts are observed in onActivityCreated
    }

    @Override
    protected int getBottomActionTextRes() {
        return R.string.button_add;
    }

    public interface Listener extends ContactsListFragment.Listener {
        void onPick(long id);

        void onPick(Set<Long> ids);
    }
}
