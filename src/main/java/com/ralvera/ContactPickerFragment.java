/*
 * Hosts a contacts list screen with a bottom action button. On view creation it obtains a session
 * client, creates the subclass's presenter once, and installs a ContactsListFragment. That
 * fragment is wired to the presenter, the shared search helper and this fragment as its selection
 * listener. Selection changes come back through onSelectionChanged, which reads the presenter's
 * selected count to relabel the action button and to show or hide it. Subclasses supply the hint
 * resource, presenter, action label and action. Contact clicks, header clicks and the default
 * close request all finish the hosting activity.
 */
package com.ralvera;

import java.util.Collections;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base screen for picking contacts; subclasses set the empty list's hint text resource, the
 * presenter and the action button label.
 */
public abstract class ContactPickerFragment extends BaseActivityFragment implements ContactsListFragment.ContactSelectionListener,
        PagedFragment {
    /**
     * Set once this fragment has inflated the toolbar menu and attached the search helper;
     * onOptionsItemSelected only handles the search item itself while this is true.
     */
    private boolean searchMenuAdded;
    public final SearchHandler searchHelper = new SearchMenuHelperImpl();

    private Button actionButton;
    private final ArrayList<? extends View> selectedItems = new ArrayList<>();
    /**
     * Absent until onCreateView builds the list fragment; onOptionsItemSelected iterates it, so
     * search registration is skipped while it is absent.
     */
    private Optional<ContactsListFragment> listFragment = Optional.absent();
    /**
     * Created at most once per fragment instance, and only when a session client exists; every
     * selection read goes through it.
     */
    private ContactsPresenter presenter;

    public abstract Optional<Integer> getHintTextRes();

    public abstract ContactsPresenter createPresenter(final ContactArchive mediaSync);

    /**
     * Inflates the layout, wires the action button to onActionButtonClick, then replaces the
     * content container with a freshly built list fragment that shares this fragment's presenter
     * and search helper.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(com.ralvera.android.R.layout.activity_contacts, container, false);
        actionButton = (Button) contentView.findViewById(com.ralvera.android.R.id.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                onActionButtonClick();
            }
        });

        final FragmentManagerCompat fragmentManager = k();
        final WiperClient client = WiperApplication.getInstance().ensureSession(D);
        Log2.debug("On core data initialize client instance was {}", client);
        // When ensureSession yields no client, the hosting activity is finished and no presenter
        // is created here.
        if (client == null) {
            final Activity context = this.D;
            context.finish();
        } else if (presenter == null) {
            presenter = createPresenter(client.contactArchive);
        }

        // A new list fragment is built on every onCreateView call; the Optional is repointed to it
        // so later search registration targets the current one.
        final ContactsListFragment contactListFragment = ContactsListFragment.newInstance(selectedItems);
        listFragment = Optional.of(contactListFragment);
        contactListFragment.searchRegistry = searchHelper;

        final Optional<Integer> hintTextRes = getHintTextRes();
        if (hintTextRes.isPresent()) {
            // The subclass's hint text resource replaces the list fragment's default hint.
            contactListFragment.hintTextRes = hintTextRes.get();
        }

        contactListFragment.searchRegistry = searchHelper;
        contactListFragment.adapter = presenter;
        contactListFragment.listener = this;

        fragmentManager.beginTransaction()
                .replace(com.ralvera.android.R.id.content, contactListFragment)
                .commit();

        return contentView;
    }


    @Override
    public final void a(final Bundle savedInstanceState) {
        super.a(savedInstanceState);

        n();
    }

    /**
     * Inflates the toolbar menu only when no search item exists yet, so the menu is not inflated
     * twice. If the search item is already present, it is only made visible again.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem searchMenu = menu.findItem(com.ralvera.android.R.id.menu_search);
        if (searchMenu == null) {
            inflater.inflate(com.ralvera.android.R.menu.activity_toolbar, menu);


            // getCompatActivity returns an Optional; asSet makes the loop body run once when an
            // activity is present and not at all otherwise.
            for (final AppCompatActivity activity : getCompatActivity().asSet()) {
                final MenuItem item = menu.findItem(com.ralvera.android.R.id.menu_search);
                searchHelper.attach(item, activity, this);
            }
            searchMenuAdded = true;
        } else {
            searchMenu.setVisible(true);
        }
    }

    @Override
    public final void onContactClick(final Contact contact) {
        finishActivity();
    }


    /**
     * Exactly one selected contact shows that contact's account in the header. An empty set or two
     * or more contacts reset the header.
     */
    public final void updateSelectionHeader(final Set<Contact> selected) {
        if (selected.size() == 1) {
            final Contact contact = CollectionUtils.getFirst((Iterable<Contact>) selected, null);
            getHeaderController().showAccount(contact.getAccount(), false);
        } else {
            getHeaderController().reset();
        }
    }

    /**
     * Home triggers onCloseRequested, which finishes the activity by default. The search item is
     * consumed here only when this fragment added it; otherwise it is handled by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        switch (item.getItemId()) {
        case android.R.id.home:
            onCloseRequested();
            result = true;
            break;

        case com.ralvera.android.R.id.menu_search:
            if (searchMenuAdded) {
                for (final ContactsListFragment f : listFragment.asSet()) {
                    f.registerSearchListeners(searchHelper);
                }
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    public abstract void onActionButtonClick();

    /**
     * The size argument is not used; the count is read from the presenter's selection instead.
     */
    @Override
    public final void onSelectionChanged(final int size) {
        updateActionButton(presenter.selection.getSelectedCount());
    }

    @Override
    public final void onHeaderClick(final int section) {
        finishActivity();
    }

    /**
     * Example: a count of 0 hides the button (GONE). A count of 3 shows it with getActionLabel(3),
     * or with the platform OK string when the subclass returns absent.
     */
    private void updateActionButton(final int selected) {

        final Optional<String> label = getActionLabel(selected);
        if (label.isPresent()) {
            actionButton.setText(label.get());
        } else {
            actionButton.setText(android.R.string.ok);
        }

        ViewUtils.setVisibleOrGone(actionButton, selected > 0);
    }

    public abstract Optional<String> getActionLabel(final int selected);

    public void onCloseRequested() {
        finishActivity();
    }

    @Override
    public final Optional<FilterableAdapter> getDataSource() {
        return Optional.<FilterableAdapter>fromNullable(presenter);
    }

    /**
     * Clears every selected id and then recomputes the button, which hides it because the count is
     * now 0. Does nothing before a presenter exists.
     */
    public final void refreshSelection() {
        if (presenter != null) {
            presenter.selection.setSelectedIds(Collections.<AccountId>emptySet());
            updateActionButton(presenter.selection.getSelectedCount());
        }
    }

    /**
     * The null check lets this be called when no activity is held.
     */
    public final void finishActivity() {
        final Activity activity = D;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Needs a presenter, since presenter is read without a check. Ids whose contact lookup returns
     * null are skipped, and the HashSet merges contacts that compare as equal.
     */
    public final Set<Contact> getSelectedContacts() {
        final Set<Contact> selectedContacts = new HashSet<>();
        for (final AccountId accountId : presenter.getSelectedIds()) {
            final Contact contact = presenter.getContact(accountId);
            if (contact != null) {
                selectedContacts.add(contact);
            }
        }
        return selectedContacts;
    }
}
