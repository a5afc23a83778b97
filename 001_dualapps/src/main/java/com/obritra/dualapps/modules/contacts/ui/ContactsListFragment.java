/*
 * Base screen for a contact list whose state lives in an activity-scoped ContactsManagerViewModel.
 * Observers on the view model's LiveData push contacts, edit mode, selection, loading and search
 * changes into the adapter, the toolbars and the empty view. Taps, long presses and toolbar clicks
 * go back into the view model. Loading is delegated to a Listener, which is the host context or
 * one given through setListener. Search changes are debounced on a Handler before a load, and
 * subclasses supply the bottom action button's label and handle its click.
 */
package com.obritra.dualapps.modules.contacts.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.obritra.dualapps.R;
import com.obritra.dualapps.modules.contacts.activities.ContactsManagerActivity;
import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.photomanager.ContactPhotoManager;
import com.obritra.dualapps.utils.Log;

import java.util.List;
import java.util.Set;

public abstract class ContactsListFragment extends Fragment implements ContactsAdapter.Listener, View.OnClickListener, CheckBox.OnCheckedChangeListener {

    private static final String TAG = ContactsListFragment.class.getSimpleName();

    /**
     * Rebuilt in each onViewCreated, so it always belongs to the current RecyclerView.
     */
    private ContactsAdapter mAdapter;
    private Toolbar mToolbar;
    private CheckBox mSelectAllCheckbox;
    /**
     * Null when the host does not implement Listener and setListener was never called; loads are
     * then only logged.
     */
    private Listener mListener;
    private TextView mSelectedView;
    private RecyclerView mListView;
    private View mEmptyView;
    protected ContactsManagerViewModel mViewModel;
    private ContactPhotoManager mPhotoManager;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it is used only for the search debounce.
     */
    private Handler mHandler = new Handler();
    /**
     * Reads the query when it runs rather than when it is posted, so a delayed run always loads
     * the latest query text.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            loadContacts(mViewModel.getSearchQueryText());
        }
    };
    protected View mToolbarSelection;

    private View mBottomActionView;

    /**
     * Implemented by whoever performs the actual query; filter is the current search text and may
     * be null.
     */
    public interface Listener {
        void loadContacts(String filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves the field as it is, so a listener set
        // earlier through setListener is kept.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // No view exists yet here, so mListView and mAdapter are null and this call only fetches
        // the photo manager; the call in onViewCreated wires the list and adapter.
        configurePhotoLoader();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_manager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = view.findViewById(R.id.toolbar);
        mListView = view.findViewById(R.id.contacts_list_view);
        // A recreated view brings its own stubs; the views inflated from the old ones are gone.
        mEmptyView = null;
        mToolbarSelection = null;
        mBottomActionView = null;
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ContactsAdapter();
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);
        // Each new view gets its own RecyclerView, so this adds exactly one scroll listener to it
        // and hands the photo manager to the new adapter.
        configurePhotoLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so sibling fragments and a recreated fragment share the same
        // contacts, selection and edit state. The observers live as long as the view, which runs
        // this again when it is recreated.
        mViewModel = ViewModelProviders.of(getActivity()).get(ContactsManagerViewModel.class);
        mViewModel.getContacts().observe(getViewLifecycleOwner(), this::handleContactsChanged);
        mViewModel.getEdit().observe(getViewLifecycleOwner(), this::handleEditChanged);
        mViewModel.getLoading().observe(getViewLifecycleOwner(), this::handleLoadingChanged);
        mViewModel.getSelectAll().observe(getViewLifecycleOwner(), this::handleSelectAllChanged);
        mViewModel.getShowProgressDialog().observe(getViewLifecycleOwner(), this::handleShowProgressDialogChanged);
        mViewModel.getSelectedContacts().observe(getViewLifecycleOwner(), this::handleSelectedContactsChanged);
        mViewModel.getSearchQuery().observe(getViewLifecycleOwner(), this::handleSearchQueryChanged);
        // Skipped when the view model already holds loaded data, so a recreated view reuses the
        // shared contacts instead of querying again.
        loadContacts();
    }

    /**
     * Loads with the current search query, and only while nothing has been loaded yet.
     */
    protected void loadContacts() {
        if (!mViewModel.isLoaded()) {
            loadContacts(mViewModel.getSearchQueryText());
        }
    }

    protected void loadContacts(String filter) {
        Log.d(TAG, "loadContacts: " + filter);
        if(mListener != null) {
            mListener.loadContacts(filter);
        }
    }

    /**
     * A null list is treated the same as an empty one: the list is hidden and the empty view is
     * shown.
     */
    private void handleContactsChanged(List<Contact> contacts) {
        Log.d(TAG, "handleContactsChanged: " + (contacts != null ? contacts.size() : "null"));
        boolean isEmpty = contacts == null || contacts.isEmpty();
        mAdapter.setContacts(contacts);
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if(!isEmpty) {
            mListView.scrollToPosition(0);
        }
        // A ViewStub can be inflated only once. The empty view is inflated on the first empty
        // result and reused after that, until the view is recreated.
        if(isEmpty && mEmptyView == null) {
            mEmptyView = ((ViewStub)getView().findViewById(R.id.empty_layout_stub)).inflate();
        }
        if(mEmptyView != null) {
            mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        // Lets subclasses re-run their menu preparation, because items such as delete depend on
        // whether the list is empty.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Turning edit on lazily inflates the selection toolbar and the bottom action bar. Turning it
     * off only hides them, so their listeners stay attached for the next toggle.
     */
    protected void handleEditChanged(boolean isEdit) {
        Log.d(TAG, "handleEditChanged: " + isEdit);

        if (mAdapter != null) {
            mAdapter.setEdit(isEdit);
        }

        // The selection toolbar is inflated only the first time edit mode turns on in this view.
        // Later toggles only change its visibility.
        if (isEdit && mToolbarSelection == null) {
            mToolbarSelection = ((ViewStub) getView().findViewById(R.id.toolbar_selection_stub)).inflate();
            mSelectedView = mToolbarSelection.findViewById(R.id.selected_view);
            mSelectAllCheckbox = mToolbarSelection.findViewById(R.id.select_all_checkbox);
            mSelectAllCheckbox.setOnCheckedChangeListener(this);
            mToolbarSelection.findViewById(R.id.select_all_container).setOnClickListener(this);
            mToolbarSelection.findViewById(R.id.button_back).setOnClickListener(this);
        }

        if (mToolbarSelection != null) {
            mToolbarSelection.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }
        // INVISIBLE rather than GONE keeps the main toolbar's space in the layout while edit mode
        // is on.
        mToolbar.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
        if (isEdit && mBottomActionView == null) {
            mBottomActionView = ((ViewStub) getView().findViewById(R.id.bottom_action_view)).inflate();
            Button deleteButton = mBottomActionView.findViewById(R.id.button_action);
            deleteButton.setText(getBottomActionTextRes());
            deleteButton.setOnClickListener(this);
        }
        if (mBottomActionView != null) {
            mBottomActionView.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }
        // Entering edit mode by long press has already selected one contact, so the button starts
        // enabled; entering it from a menu with nothing selected leaves it disabled.
        updateBottomButtonState(mViewModel.getSelectedContacts().getValue() != null && !mViewModel.getSelectedContacts().getValue().isEmpty());
        getActivity().invalidateOptionsMenu();
    }

    /**
     * String resource for the bottom action button, read once when that bar is first inflated.
     */
    abstract protected @StringRes int getBottomActionTextRes();

    private void updateBottomButtonState(boolean enabled) {
        if (mBottomActionView != null) {
            mBottomActionView.findViewById(R.id.button_action).setEnabled(enabled);
        }
    }

    /**
     * The list is hidden only during the first load. Once isLoaded is true, later loads such as
     * search reloads keep the current list on screen.
     */
    private void handleLoadingChanged(boolean isLoading) {
        Log.d(TAG, "handleLoadingChanged: " + isLoading);
        boolean shouldShowLoading = isLoading && !mViewModel.isLoaded();
        mListView.setVisibility(shouldShowLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * The count shown comes from the view model and not from the argument; both read the same
     * LiveData value.
     */
    protected void handleSelectedContactsChanged(Set<Long> contacts) {
        Log.d(TAG, "handleSelectedContactsChanged: " + (contacts != null ? contacts.size() : "null"));
        updateSelectedView(mViewModel.getSelectedCount());
        mAdapter.setSelectedContacts(contacts);
        updateBottomButtonState(contacts != null && !contacts.isEmpty());
    }

    /**
     * Each change cancels any pending search and schedules a new one 300 ms later. For example,
     * typing "a" then "b" within 300 ms gives a single load with "ab".
     */
    protected void handleSearchQueryChanged(String filter) {
        Log.d(TAG, "handleSearchQueryChanged: " + filter);
        if(mHandler.hasMessagesOrCallbacks()) {
            mHandler.removeCallbacks(mSearchRunnable);
        }

        mHandler.postDelayed(mSearchRunnable, 300);
    }

    /**
     * Does nothing until the selection toolbar has been inflated. A count of zero hides the text
     * but keeps its space.
     */
    protected void updateSelectedView(int size) {
        if (mSelectedView != null) {
            if (size > 0) {
                mSelectedView.setText(getString(R.string.selected_count_text_format, size));
                mSelectedView.setVisibility(View.VISIBLE);
            } else {
                mSelectedView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * setChecked fires onCheckedChanged, whose checkbox branch does nothing, so mirroring the view
     * model's value here does not feed back into it.
     */
    private void handleSelectAllChanged(boolean selected) {
        if (mSelectAllCheckbox != null) {
            mSelectAllCheckbox.setChecked(selected);
        }
    }

    private void handleShowProgressDialogChanged(int type) {
        Log.d(TAG, "handleShowProgressDialogChanged: " + type);
        // A positive ProgressDialogFragment type shows the dialog with that type's title. Zero or
        // a negative value hides it.
        if (type > 0) {
            ProgressDialogFragment.show(getFragmentManager(), this, type);
        } else {
            ProgressDialogFragment.hideIfNeeded(getFragmentManager());
        }
    }

    @Override
    public void onItemClick(Contact contact) {
        if (mViewModel.isEdit()) {
            mViewModel.toggleSelectContact(contact);
        }
    }

    @Override
    public boolean onItemLongClick(Contact contact) {
        if(!mViewModel.isEdit()) {
            mViewModel.setEdit(true);
            mViewModel.toggleSelectContact(contact);
            return true;
        }
        return false;
    }

    /**
     * Can be called more than once: the manager is fetched only once per fragment, and the list
     * and adapter parts run only after a view exists.
     */
    protected void configurePhotoLoader() {
        if (mPhotoManager == null) {
            mPhotoManager = ContactPhotoManager.getInstance(getContext());
        }
        if (mListView != null) {
        // Pause photo loading while the list is settling after a fling
            mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Any other state, idle or dragging, resumes loading.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        mPhotoManager.pause();
                    } else {
                        mPhotoManager.resume();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
        if (mAdapter != null) {
            mAdapter.setPhotoLoader(mPhotoManager);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.select_all_checkbox:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                if (getActivity() instanceof ContactsManagerActivity) {
                    ((ContactsManagerActivity) getActivity()).onBackPressed();
                }
                break;
            case R.id.select_all_container:
                handleSelectAllClick();
                break;
        }
    }

    private void handleSelectAllClick() {
        // The new select-all and selection values reach the checkbox, adapter and counter through
        // the observers registered in onActivityCreated.
        mViewModel.toggleSelectAll();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDestroy() {
        if(mHandler != null && mSearchRunnable != null) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }
}
