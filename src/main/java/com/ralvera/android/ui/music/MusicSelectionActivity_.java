/*
 * Extends MusicSelectionActivity to bind its views, read the tracking-context extra and build
 * launch intents for it. onCreate installs its own ViewInjector as the notifier while it registers
 * itself and runs the parent's onCreate, then puts the previous notifier back. It then sets the
 * layout, and each setContentView override triggers onViewChanged. onViewChanged assigns the view
 * fields, attaches the share listener and finally calls setupTabs. Extras are read before the
 * parent's onCreate and again whenever setIntent replaces the intent. The nested Builder puts the
 * tracking context into an intent and picks a fragment, activity or plain context to start it.
 */
package com.ralvera.android.ui.music;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.util.view.BlockingViewPager;

public final class MusicSelectionActivity_ extends MusicSelectionActivity
    implements ViewFinder, InjectionTarget {

  /**
   * Target of every setContentView notification; its notifyViewChanged call is what runs
   * onViewChanged.
   */
  private final ViewInjector viewHelper = new ViewInjector();

  /**
   * Returns a Builder aimed at this class; chain trackingContext(...) and then a start method.
   */
  public static Builder intent(final Context context) {
    return new Builder(context);
  }

  /**
   * Only assigns when the key is present, so null extras or a missing key leave trackingContext at
   * its current value rather than clearing it.
   */
  private void readExtras() {
    final Bundle args = getIntent().getExtras();
    if (args != null && args.containsKey(Builder.EXTRA_TRACKING_CONTEXT)) {
      trackingContext = (Properties.Context) args.getSerializable(Builder.EXTRA_TRACKING_CONTEXT);
    }
  }

  @Override
  public final void onViewChanged(final ViewFinder finder) {
    // A view id absent from the layout yields a null field here; only the share button is
    // null-checked before use.
    viewPager = (BlockingViewPager) finder.findViewById(R.id.view_pager);
    tabLayout = (TabLayout) finder.findViewById(R.id.tab_layout);
    toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
    shareButton = (Button) finder.findViewById(R.id.action);
    if (shareButton != null) {
      shareButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(final View view) {
          MusicSelectionActivity_.this.shareAndFinish();
        }
      });
    }
    // Runs last so that setupTabs sees the pager, tab layout and toolbar just assigned.
    setupTabs();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    // viewHelper stays the current notifier for the whole block, so the static registration below
    // is made while it is in place; the earlier notifier is restored afterwards.
    ViewInjector previousHelper = ViewInjector.replaceNotifier(viewHelper);
    {
      ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
      // Read before super.onCreate so trackingContext is already set while the parent's onCreate
      // runs.
      readExtras();
      super.onCreate(savedInstanceState);
    }
    ViewInjector.replaceNotifier(previousHelper);
    // Called after the notifier is restored; the override below then notifies viewHelper, which
    // binds the views.
    setContentView(R.layout.activity_music_toolbar);
  }

  @Override
  public final boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.activity_toolbar, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // onBackPressed is called here only on SDK levels below 5, and only for the first press
    // (repeat count 0); super.onKeyDown still runs in every case.
    if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    // The search item is consumed with true; every other id returns whatever the superclass
    // decides.
    boolean _handled = true;
    if (item.getItemId() == R.id.menu_search) {
      configureSearch();
    } else {
      _handled = super.onOptionsItemSelected(item);
    }
    return _handled;
  }

  @Override
  public final void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    // Notifies after super so the views already exist when onViewChanged looks them up; the other
    // two overloads do the same.
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view) {
    super.setContentView(view);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setIntent(final Intent newIntent) {
    super.setIntent(newIntent);
    // A replaced intent refreshes trackingContext, but an intent without the key keeps the old
    // value.
    readExtras();
  }

  public static final class Builder extends ActivityIntentBuilder<Builder> {

    /**
     * Same key for writing in trackingContext() and reading in readExtras; changing one without
     * the other loses the value.
     */
    private static final String EXTRA_TRACKING_CONTEXT = "com.ralvera.android.tracking.context";

    /**
     * Checked first by startForResult; when set, the result is delivered to this support fragment.
     */
    private android.support.v4.app.Fragment supportFragment;

    private Fragment fragment;

    public Builder(final Context context) {
      super(context, MusicSelectionActivity_.class);
    }

    public final Builder trackingContext(final Properties.Context trackingContext) {
      return super.extra(EXTRA_TRACKING_CONTEXT, trackingContext);
    }

    /**
     * Launch order is support fragment, then platform fragment, then Activity context, then plain
     * context. In the last case requestCode is dropped and no result comes back. lastOptions is
     * passed to the fragment or plain context only on SDK 16 and above, where those overloads
     * exist.
     */
    @Override
    public final void startForResult(final int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else if (fragment != null) {
        if (Build.VERSION.SDK_INT >= 16) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          fragment.startActivityForResult(intent, requestCode);
        }
      } else if (context instanceof Activity) {
         // ActivityCompat handles the options bundle on older platforms itself, so there is no
         // version check here.
         ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
      } else {
        if (Build.VERSION.SDK_INT >= 16) {
          context.startActivity(intent, lastOptions);
        } else {
          context.startActivity(intent);
        }}
    }
  }
}
