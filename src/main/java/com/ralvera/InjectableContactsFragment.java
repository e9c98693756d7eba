/*
 * Adds view lookup and injection to the contacts fragment. onCreate installs its own ViewInjector
 * and registers for view changes, and onViewCreated then notifies it, so onViewChanged finds the
 * empty views and calls setupListView. It also inflates the contacts menu and routes the new
 * contact item to the invite dialog. The builder only carries arguments into a new instance.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.EmptyContactsView;
import com.ralvera.android.ui.util.view.EmptyFilterView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class InjectableContactsFragment extends ContactsFragment2 implements ViewFinder, InjectionTarget {
	private static final Logger LOG = LoggerFactory.getLogger(InjectableContactsFragment.class);
	/**
	 * Set in onCreateView and cleared in onDestroyView; findViewById returns null outside that
	 * span.
	 */
	private View rootView;

	public static ContactsFragmentBuilder builder() {
		return new ContactsFragmentBuilder();
	}

	private final ViewInjector viewInjector = new ViewInjector();

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// The injector is made current only for the injection and the parent's setup, then the old
		// one is restored. This lets nested fragments inject with their own injector. It runs
		// before the view exists, so onViewCreated's notify reaches this fragment.
		final ViewInjector saved = ViewInjector.replaceNotifier(this.viewInjector);
		ViewInjector.registerOnViewChangedListener(this);
		enableOptionsMenu();
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(saved);
	}

	private void enableOptionsMenu() {
		setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_contacts, menu);
		// Inflated before the parent looks the items up, so findItem finds them.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Notified after super, so the adapter already exists when setupListView attaches it.
		viewInjector.notifyViewChanged(this);
	}

	@Override
	public final void onViewChanged(final ViewFinder finder) {
		// The layout must hold these ids with these view types, or the casts fail.
		emptyContactsView = (EmptyContactsView) finder.findViewById(R.id.empty_view);
		emptyFilterView = (EmptyFilterView) finder.findViewById(R.id.empty_filter_view);
		setupListView();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_new_contact) {
			// The new contact item opens the invite dialog.
			onInviteClick();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final View findViewById(int id) {
		if (rootView == null) { return null; }
		return rootView.findViewById(id);
	}

	@Override
	public final void onDestroyView() {
		rootView = null;
		super.onDestroyView();
	}

	/**
	 * createFragment only reads its argument bundle and makes its own instance.
	 */
	public static final class ContactsFragmentBuilder extends FragmentBuilder<ContactsFragmentBuilder, ContactsFragment2> {
        /** The generated fragment with the arguments set so far. */
        @Override
        public ContactsFragment2 build() {
        	InjectableContactsFragment fragment = new InjectableContactsFragment();
        	fragment.setArguments(args);
        	return fragment;
        }
    }
}
