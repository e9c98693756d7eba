/*
 * Base screen that lists contacts through ContactsListFragment so the user can select some of them
 * and act on them with one button. A subclass supplies the presenter, the button title and an
 * optional search hint. The presenter is built from the session's contact archive in onCreate and
 * again in onResume if it is still missing, and it serves as the fragment's adapter. Selection
 * changes flow back through onSelectionChanged to refresh the button's text and visibility.
 */
package com.ralvera.android.ui.contacts.invite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.ContactArchive;
import com.ralvera.ContactsListFragment;
import com.ralvera.ContactsPresenter;
import com.ralvera.Contact;
import com.ralvera.FilterableAdapter;
import com.ralvera.PagedFragment;
import com.ralvera.SearchHandler;
import com.ralvera.ViewUtils;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public abstract class ContactsActivity extends WiperActivity implements ContactsListFragment.ContactSelectionListener, PagedFragment {
	private static final Logger LOG = LoggerFactory.getLogger(ContactsActivity.class);

	
	/**
	 * Stays null until a session exists. Once set it is never replaced, so the fragment and the
	 * button keep working against the same selection.
	 */
	public ContactsPresenter presenter;
	public ArrayList<? extends View> views = new ArrayList<>();
	public Button actionButton;
	private final SearchHandler searchHelper = new SearchHandler();
	/**
	 * Absent until onCreate has built the fragment, which means applySearch does nothing before
	 * then.
	 */
	private Optional<ContactsListFragment> fragmentHolder = Optional.absent();


	/**
	 * Without a session the screen finishes instead of building a presenter. Otherwise a presenter
	 * is created only on the first call that finds it null.
	 */
	private void initPresenter() {
		WiperClient client = WiperApplication.getInstance().ensureSession(this);
		LOG.debug("On core data initialize client instance was {}", client);
		if (client == null) {
			finish();
		} else if (presenter == null) {
			presenter = createPresenter(client.contactArchive);
		}
	}

	protected abstract ContactsPresenter createPresenter(ContactArchive mediaSync);

	@Override
	public void onContactClick(Contact contact) {
		finish();
	}

	/**
	 * The position argument is ignored; the button reads the selection count straight from the
	 * presenter.
	 */
	@Override
	public void onSelectionChanged(int position) {
		updateActionButton(this.presenter.selection.getSelectedCount());
	}

	@Override
	public void onHeaderClick(int position) {
		finish();
	}

	protected abstract Optional<String> getTitle(int contactsSize);


	/**
	 * The count picks the label: when getTitle is empty, the button reads the platform OK string.
	 * The button is shown only for a count above zero, so with 0 selected it is gone, and with 2
	 * selected and no title it shows OK.
	 */
	public final void updateActionButton(int contactsSize) {
		Optional<String> buttonTitle = getTitle(contactsSize);

		if (buttonTitle.isPresent()) {
			this.actionButton.setText(buttonTitle.get());
		} else {
			this.actionButton.setText(android.R.string.ok);
		}

		ViewUtils.setVisibleOrGone(this.actionButton, contactsSize > 0);
	}

	@Override
	public final Optional<FilterableAdapter> getDataSource() {
		// Absent while there is no presenter, so callers can tell the list is not ready yet.
		return Optional.<FilterableAdapter>fromNullable(presenter);
	}

	protected abstract Optional<Integer> getHintTextRes();

	protected void closeScreen() {
		finish();
	}


	/**
	 * Does nothing before a presenter exists. After selecting, it refreshes the button from the
	 * new count.
	 */
	public final void selectAll() {
		if (this.presenter != null) {
			this.presenter.selection.selectAll();
			updateActionButton(this.presenter.selection.getSelectedCount());
		}
	}

    public final void applySearch() {
        for (ContactsListFragment listFragment : fragmentHolder.asSet()) {
           listFragment.applySearchType(searchHelper);
        }
    }


	/**
	 * Selected ids with no matching contact are skipped, so the result can be smaller than the
	 * selection count.
	 */
	public final Set<Contact> getSelectedContacts() {
		Set<Contact> contacts = new HashSet<>();

        Set<AccountId> selectedAccountIds = this.presenter.getSelectedIds();
        for (AccountId accountId : selectedAccountIds) {
            Contact contact = this.presenter.getContact(accountId);
            if (contact != null) {
                contacts.add(contact);
            }
        }

		return contacts;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must run before the fragment is wired, because the presenter becomes the fragment's
        // adapter below.
        initPresenter();

		// The fragment receives the views list and shares this screen's SearchHandler. The hint is
		// applied only when the subclass gives one.
		ContactsListFragment fragment = ContactsListFragment.newInstance(this.views);
        this.fragmentHolder = Optional.of(fragment);
		fragment.searchRegistry = this.searchHelper;

		Optional<Integer> hintTextRes = getHintTextRes();
		if (hintTextRes.isPresent()) fragment.hintTextRes = hintTextRes.get();

		fragment.searchRegistry = this.searchHelper;
		fragment.adapter = this.presenter;
		fragment.listener = this;
		// Puts the list into the content container, replacing anything already there.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.menu_search);

        // The menu must already hold the menu_search item before this runs. The handler is
        // attached to that item, with this screen serving as two of its arguments.
        this.searchHelper.attach(searchItem, this, this);
        searchItem.setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a presenter that could not be built in onCreate is tried again
		// here.
		initPresenter();
	}

}
