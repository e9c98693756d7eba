/*
 * Binds the new-chat contacts screen and provides an intent builder for launching it. onCreate
 * scopes a ViewInjector around super.onCreate and then sets the contacts layout; each
 * setContentView variant notifies the injector, which calls onViewChanged to bind the action
 * button. IntentBuilder starts the activity for a result through whichever launcher it has. Menu
 * items map to selectAll, applySearch, or closeScreen for home.
 */
package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvera.android.R;
import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class StartNewChatActivity_ extends StartNewChatActivity implements ViewFinder, InjectionTarget {

	private final ViewInjector injector = new ViewInjector();
	private static final Logger LOG = LoggerFactory.getLogger(StartNewChatActivity_.class);

	@Override
	public final void onViewChanged(ViewFinder finder) {
		// Runs after every setContentView, so the button is looked up again whenever the content
		// view changes.
		this.actionButton = (Button) finder.findViewById(R.id.action_button);
	}

	/**
	 * Wraps an intent aimed at StartNewChatActivity_.
	 */
	public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {

		private Fragment fragment;
		private android.support.v4.app.Fragment supportFragment;

		public IntentBuilder(Context context) {
			super(context, StartNewChatActivity_.class);
		}

		@Override
		public final void startForResult(int requestCode) {
			if (this.supportFragment != null) {
				this.supportFragment.startActivityForResult(this.intent, requestCode);
			} else if (this.fragment != null) {
				// The options bundle is passed only on API 16 and later, where that overload
				// exists.
				if (Build.VERSION.SDK_INT >= 16) {
					this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
				} else {
					this.fragment.startActivityForResult(this.intent, requestCode);
				}
			} else if ((this.context instanceof Activity)) {
				ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
			} else if (Build.VERSION.SDK_INT >= 16) {
				this.context.startActivity(this.intent, this.lastOptions);
			} else {
				this.context.startActivity(this.intent);
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The injector is current only during super.onCreate; the earlier notifier is put back
		// before the layout is set.
		ViewInjector old_ = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(old_);
		// Setting the contacts layout fires notifyViewChanged, which binds actionButton.
		setContentView(R.layout.activity_contacts);
	}

	/**
	 * Entry point for building a launch intent from any Context.
	 */
	public static IntentBuilder builder(Context context) {
		return new IntentBuilder(context);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_toolbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		int sdkLevel = SdkVersionHelper.getSdkInt();

		// Below API level 5, a first back-key press (repeat count 0) calls onBackPressed directly;
		// super still receives the event.
		if (sdkLevel < 5) {
			boolean handled = (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0);
			if (handled) {
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int itemId = item.getItemId();
		// The select-all item triggers selectAll(), and search triggers applySearch().
		if (itemId == R.id.menu_select_all) {
			handled = true;
			selectAll();
		} else if (itemId == R.id.menu_search) {
			handled = true;
			applySearch();
		} else if (itemId == android.R.id.home) {
			handled = true;
			this.closeScreen();
		} else if (itemId == (android.R.id.home)) {
			handled = true;
			this.closeScreen();
		} else {
			// Items not matched above are left to the superclass.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView variant notifies the injector after the content changes, so
		// onViewChanged sees the new views.
		this.injector.notifyViewChanged((ViewFinder)this);
	}

	@Override
	public final void setContentView(View view) {
		super.setContentView(view);
		this.injector.notifyViewChanged((ViewFinder)this);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.injector.notifyViewChanged((ViewFinder)this);
	}
}
