/*
 * Concrete form of AddUsernameActivity that binds its views. While its own injector is installed
 * as notifier, onCreate registers the activity as view-change listener. Each setContentView
 * override then notifies that injector, and onViewChanged looks up the save button and username
 * field, wires the click to submitUsername and runs setupUsernameField.
 */
package com.ralvera.android.ui.contacts.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.onboarding.view.ValidatedEditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class AddUsernameActivity_ extends AddUsernameActivity implements ViewFinder, InjectionTarget {

	private static final Logger logger = LoggerFactory.getLogger(AddUsernameActivity_.class);
	private final ViewInjector injector = new ViewInjector();

	@Override
	public final boolean onKeyDown(final int i, final KeyEvent keyEvent) {
		// onBackPressed exists only from API level 5, so on older platforms the first back press
		// (repeat count 0) is routed to it here; both branches still pass the event to super.
		if ((SdkVersionHelper.getSdkInt() < 5) && (i == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0))
		{
			onBackPressed();
			return super.onKeyDown(i, keyEvent);
		} else {
			return super.onKeyDown(i, keyEvent);
		}
	}

	@Override
	public final void onCreate(final Bundle bundle) {
		final ViewInjector previousInjector = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener(this);
		super.onCreate(bundle);
		// Puts the earlier notifier back, so only this activity's setup went through its own
		// injector.
		ViewInjector.replaceNotifier(previousInjector);
		// The layout is set after super.onCreate, so action bar setup has already run when the
		// views are bound.
		setContentView(R.layout.activity_add_username);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean selected = false;
		// The up button acts as back, which finishes the activity without a result.
		if (item.getItemId() != android.R.id.home) {
			selected = super.onOptionsItemSelected(item);
		} else {
			onBackPressed();
			selected = true;
		}
		return selected;
	}

	@Override
	public final void onViewChanged(final ViewFinder viewFinder) {
		this.saveButton = (Button)viewFinder.findViewById(R.id.save_button);
		this.usernameField = (ValidatedEditText)viewFinder.findViewById(R.id.name);
		{
			if(this.saveButton != null)
				this.saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view) {
					AddUsernameActivity_.this.submitUsername();
				}
			});
		}
		// Runs only after both fields have been looked up, which setupUsernameField needs.
		setupUsernameField();
	}

	@Override
	public final void setContentView(final int layoutResId) {
		super.setContentView(layoutResId);
		this.injector.notifyViewChanged(this);
	}

	@Override
	public final void setContentView(final View mView) {
		super.setContentView(mView);
		this.injector.notifyViewChanged(this);
	}

	@Override
	public final void setContentView(final View mView, final ViewGroup.LayoutParams layoutParams) {
		super.setContentView(mView, layoutParams);
		this.injector.notifyViewChanged(this);
	}

}
