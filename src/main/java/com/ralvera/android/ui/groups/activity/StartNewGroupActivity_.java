/*
 * Binds StartNewGroupActivity to its layout. onCreate installs this activity's own injector while
 * it registers and runs super.onCreate, then inflates activity_new_group. Each setContentView
 * overload notifies the injector, which leads to onViewChanged. That method looks up the views,
 * attaches click, focus and text listeners, and only then calls setupAdapters. The options menu
 * sends the create item to createGroup and the home item to finish.
 */
package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.account.UAccountIDParcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class StartNewGroupActivity_ extends StartNewGroupActivity implements ViewFinder, InjectionTarget {
	private static final Logger logger = LoggerFactory.getLogger(StartNewGroupActivity_.class);
	/**
	 * Every setContentView overload notifies this injector with the activity acting as the
	 * ViewFinder.
	 */
	private final ViewInjector injector = new ViewInjector();

	@Override
	public final void onViewChanged(final ViewFinder finder) {
		// An id missing from the layout leaves its field null, and the listeners below are set
		// only on views that were found.
		titleEditText = (EditText) finder.findViewById(R.id.group_name);
		avatarView = (ImageView) finder.findViewById(R.id.group_icon);
		addMemberTextView = (AppCompatAutoCompleteTextView) finder.findViewById(R.id.add_member_text_view);
		iconOverview = finder.findViewById(R.id.icon_overview);
		sizeOfView = (TextView) finder.findViewById(R.id.size_of_view);
		membersRecyclerView = (RecyclerView) finder.findViewById(R.id.members_recycler_view);
		if (iconOverview != null) iconOverview.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				showAvatarMenu();
			}
		});

		View addButtonView = finder.findViewById(R.id.add_button_view);
		if (addButtonView != null) addButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				StartNewGroupActivity activity = StartNewGroupActivity_.this;
				// The current selection is sent as parcelable ids in selectedAccounts; the
				// picker's answer returns through onActivityResult under request code 1101.
				Iterable iterable = Iterables.transform(activity.selection.getAccountIds(), UAccountIDParcelable.fromIdConverter);
				// 603979776: FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP
				activity.startActivityForResult(AddGroupMemberActivity_.intent(activity)
						.selectedAccounts(Lists.newArrayList(iterable)).flags(603979776).get(), 1101);
			}
		});

		// A focus change and each finished text edit both call refreshAvatar, so the avatar is
		// recomputed as the title changes.
		if (titleEditText != null) titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(final View view, final boolean hasFocus) {
				StartNewGroupActivity_.super.refreshAvatar();
			}
		});

		// group_name is looked up again here, so nameLabel is the same view as titleEditText.
		TextView nameLabel = (TextView) finder.findViewById(R.id.group_name);
		if (nameLabel != null) nameLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(final Editable s) {
				StartNewGroupActivity_.super.refreshAvatar();
			}

			@Override
			public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		// setupAdapters runs last because it uses addMemberTextView and membersRecyclerView, which
		// are only assigned above.
		super.setupAdapters();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Registration happens while injector is the current notifier, and the earlier notifier is
		// put back right after super.onCreate.
		final ViewInjector previous = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(previous);
		// Inflating through the overridden setContentView is what triggers onViewChanged.
		setContentView(R.layout.activity_new_group);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_new_group, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only on SDK levels below 5 does key code 4, the back key, call onBackPressed here; the
		// event still goes on to super either way.
		if (SdkVersionHelper.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0) onBackPressed();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// Both handled items return true; any other item gets the superclass's answer.
		if (itemId == android.R.id.home) finish();
		else if (itemId == R.id.menu_create) createGroup();
		else result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public final void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		injector.notifyViewChanged((ViewFinder) this);
	}

	@Override
	public final void setContentView(final View view) {
		super.setContentView(view);
		injector.notifyViewChanged((ViewFinder) this);
	}

	@Override
	public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injector.notifyViewChanged((ViewFinder) this);
	}
}
