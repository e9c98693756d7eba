/*
 * Concrete form of ConfirmEmailActivity that reads the launch extras, sets the layout and offers
 * an IntentBuilder for starting the screen. The "auto_set_email" extra is read before
 * super.onCreate, because the parent picks its first fragment from autoSetEmail. The builder's
 * withAutoSetEmail writes that same key.
 */
package com.ralvera.android.ui.contacts.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class ConfirmEmailActivity_ extends ConfirmEmailActivity implements ViewFinder {

	private final static Logger logger = LoggerFactory.getLogger(ConfirmEmailActivity_.class);
	private final ViewInjector injector = new ViewInjector();

	public static ConfirmEmailActivity_.IntentBuilder createIntentBuilder(Context context) {
		return new ConfirmEmailActivity_.IntentBuilder(context);
	}

	@Override
	public final boolean onKeyDown(final int i, final KeyEvent keyEvent) {
		// onBackPressed exists only from API level 5, so on older platforms the first back press
		// is routed to it here; the event still goes to super either way.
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
		// Must come before super.onCreate, which decides between the entry and verify fragments
		// using autoSetEmail.
		readIntentExtras();
		super.onCreate(bundle);
		ViewInjector.replaceNotifier(previousInjector);
		// Set after super.onCreate. commit only schedules the fragment transaction, so the content
		// container exists by the time it runs.
		setContentView(R.layout.activity_confirm_email);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean selected = false;
		// Up acts as back: from verify it returns to email entry, and elsewhere it finishes.
		if (item.getItemId() != android.R.id.home) {
			selected = super.onOptionsItemSelected(item);
		} else {
			onBackPressed();
			selected = true;
		}
		return selected;
	}

	private void readIntentExtras() {
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// With no extras or no key, autoSetEmail keeps its previous value, false on first launch.
		if (extras != null) {
			if (extras.containsKey("auto_set_email")) {
				this.autoSetEmail = extras.getBoolean("auto_set_email");
			}
		}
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

	@Override
	public final void setIntent(final Intent newIntent) {
		super.setIntent(newIntent);
		// Only updates autoSetEmail; the fragment already on screen is not changed, because
		// onCreate does not run again.
		readIntentExtras();
	}

	public static final class IntentBuilder extends ActivityIntentBuilder<ConfirmEmailActivity_.IntentBuilder> {
		private android.support.v4.app.Fragment supportFragment;
		private Fragment fragment;

		public IntentBuilder(Context context) {
			super(context, ConfirmEmailActivity_.class);
		}

		public final ConfirmEmailActivity_.IntentBuilder withAutoSetEmail() {
			// Stores true under the key that readIntentExtras looks for.
			return super.extra("auto_set_email", true);
		}

		@Override
		public final void startForResult(final int requestCode) {
			// Starts from the most specific host: a support fragment, then a framework fragment,
			// then an activity. A plain context can only start the activity, so no result comes
			// back.
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else if (fragment != null) {
				// Launch options need the Jelly Bean overload, so older platforms start without
				// them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					fragment.startActivityForResult(intent, requestCode);
				}
			} else if (context instanceof Activity) {
				ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					context.startActivity(intent, lastOptions);
				} else {
					context.startActivity(intent);
				}
			}
		}
	}
}
