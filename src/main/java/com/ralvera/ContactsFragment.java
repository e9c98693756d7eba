/*
 * Concrete contacts screen built on ContactsListFragment. onCreate takes the caller's header views
 * from the headerList argument and registers the fragment with its own ViewInjector. After
 * onViewCreated the injector is notified, and onViewChanged looks up the empty views through the
 * kept root view and calls setupList.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.EmptyContactsView;
import com.ralvera.android.ui.util.view.EmptyFilterView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContactsFragment extends ContactsListFragment implements ViewFinder, InjectionTarget {
	private static final Logger log = LoggerFactory.getLogger(ContactsFragment.class);
	private final ViewInjector injector = new ViewInjector();
	private View rootView;

	public static ContactsFragmentBuilder newBuilder() {
		return new ContactsFragmentBuilder();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
								   ViewGroup container,
								   Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		ViewInjector prev = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener(this);
		Bundle args = getArguments();
		// newInstance always stores this key. headerViews must be set before setupList, which adds
		// each header to the list.
		if (args != null && args.containsKey("headerList")) {
			headerViews = (ArrayList<? extends View>) args.getSerializable("headerList");
		}
		super.onCreate(savedInstanceState);
		// Restores the previous notifier once super.onCreate has run with this fragment's injector
		// current.
		ViewInjector.replaceNotifier(prev);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		injector.notifyViewChanged((ViewFinder) this);
	}

	@Override
	public final void onViewChanged(ViewFinder finder) {
		emptyFilterView = (EmptyFilterView) finder.findViewById(R.id.empty_filter_view);
		emptyContactsView = (EmptyContactsView) finder.findViewById(R.id.empty_view);
		// Runs only after both empty views are found, since setupList wires them into the empty
		// search view.
		setupList();
	}

	@Override
	public final View findViewById(int viewId) {
		// Null before onCreateView and after onDestroyView.
		return (rootView == null ? null : rootView.findViewById(viewId));
	}

	@Override
	public final void onDestroyView() {
		rootView = null;
		super.onDestroyView();
	}

	public static final class ContactsFragmentBuilder
			extends FragmentBuilder<ContactsFragmentBuilder, ContactsListFragment> {
		/** The generated fragment with the arguments set so far. */
		@Override
		public ContactsListFragment build() {
			ContactsFragment fragment = new ContactsFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
