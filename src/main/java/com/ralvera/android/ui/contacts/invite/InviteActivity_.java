/*
 * Generated subclass that carries the invite screen's launch parameters and wires up its views and
 * menu. IntentBuilder stores the source and view type as intent extras under two keys, and
 * readExtras reads them back before the parent's onCreate runs. Each setContentView variant fires
 * the injector so onViewChanged can refill the container field. The options menu is inflated here,
 * and its items are routed to the parent's search, select-all and send actions.
 */
package com.ralvera.android.ui.contacts.invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.ActivityCompat;
import com.ralvera.AnalyticsEvents;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ContactsFragment2;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.ContactsViewType;

@SuppressLint("Registered")
public final class InviteActivity_ extends InviteActivity implements ViewFinder, InjectionTarget {
	  private final ViewInjector injector = new ViewInjector();

	  public static IntentBuilder builder(Context context) {
	    return new IntentBuilder(context);
	  }

	  /**
	   * When the extras are missing or a key is absent, the existing field values stay unchanged.
	   */
	  private void readExtras() {
	    Bundle temp_extras = getIntent().getExtras();
	    if (temp_extras == null) return;

	    if (temp_extras.containsKey("com.ralvera.android.screenType")) {
	      this.invitationSource = ((Properties.InvitationSource)temp_extras.getSerializable("com.ralvera.android.screenType"));
	    }
	    if (temp_extras.containsKey("com.ralvera.android.viewType")) {
	      this.viewType = ((ContactsViewType)temp_extras.getSerializable("com.ralvera.android.viewType"));
	    }
	  }

	  @Override
	  public final void onViewChanged(ViewFinder finder) {
	    this.container = (ViewGroup) finder.findViewById(R.id.content);
	  }

	  @Override
	  public final void onCreate(Bundle savedInstanceState) {
	    // The current notifier is swapped for this activity's injector so the listener
	    // registration lands on it. The original is restored after the parent's onCreate.
	    ViewInjector original = ViewInjector.replaceNotifier(injector);
	    ViewInjector.registerOnViewChangedListener((InjectionTarget) this);

	    // Must come before super.onCreate, because the parent builds its fragment from viewType.
	    readExtras();
	    super.onCreate(savedInstanceState);
	    ViewInjector.replaceNotifier(original);
	    // The layout is set after the parent has queued its fragment, and the setContentView
	    // override then binds the container.
	    setContentView(R.layout.activity_contacts);
	  }

	  @Override
	  public final boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_invite, menu);

        return super.onCreateOptionsMenu(menu);
	  }

	  @Override
	  public final boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Before SDK 5 the framework did not call onBackPressed, so back presses are forwarded
	    // here, with key repeats ignored.
	    if (SdkVersionHelper.getSdkInt() < 5) {
	      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        onBackPressed();
	      }
	    }
	    return super.onKeyDown(keyCode, event);
	  }

	  @Override
	  public final boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
            // Up is tracked as a cancel and closes the screen, matching the back button.
            case android.R.id.home:
                trackEvent(AnalyticsEvents.composeButtonCompleted(Properties.ComposeScreenTappedOn.CANCEL));
                finish();
                return true;
            case R.id.menu_search:
                showSearch();
                return true;
            // Selects every row in the fragment's adapter, then refreshes the fragment's menu
            // items to match.
            case R.id.menu_select_all:
                for (ContactsFragment2 contactsFragment2 : this.listFragment.asSet()) {
                    contactsFragment2.adapter.selectAll();
                    contactsFragment2.updateMenuItems();
                }
                return true;

            case R.id.menu_invite:
                sendInvites();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	  /**
	   * Each setContentView variant re-runs the view lookup so the container points at the new
	   * content.
	   */
	  @Override
	  public final void setContentView(int layoutResID) {
	    super.setContentView(layoutResID);
	    injector.notifyViewChanged((ViewFinder) this);
	  }

	  @Override
	  public final void setContentView(View view) {
	    super.setContentView(view);
	    injector.notifyViewChanged((ViewFinder) this);
	  }

	  @Override
	  public final void setContentView(View view, ViewGroup.LayoutParams params) {
	    super.setContentView(view, params);
	    injector.notifyViewChanged((ViewFinder) this);
	  }

	  @Override
	  public final void setIntent(Intent newIntent) {
	    super.setIntent(newIntent);
	    readExtras();
	  }

	  /**
	   * The extra keys used here are the same ones readExtras looks up.
	   */
	  public final static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
	    private Fragment fragment;
	    private android.support.v4.app.Fragment supportFragment;

	    public IntentBuilder(Context context) {
	      super(context, InviteActivity_.class);
	    }

	    public final IntentBuilder setInvitationSource(Properties.InvitationSource invitationSource) {
	      return super.extra("com.ralvera.android.screenType", invitationSource);
	    }

	    public final IntentBuilder setViewType(ContactsViewType viewType) {
	      return super.extra("com.ralvera.android.viewType", viewType);
	    }

	    @Override
	    public final void startForResult(int requestCode) {
	      if (supportFragment != null) {
	        supportFragment.startActivityForResult(intent, requestCode);
	      } else if (fragment != null) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	          fragment.startActivityForResult(intent, requestCode, lastOptions);
	        } else {
	          fragment.startActivityForResult(intent, requestCode);
	        }
	      } else if (context instanceof Activity){
	          ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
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
