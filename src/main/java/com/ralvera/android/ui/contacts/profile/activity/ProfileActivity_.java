/*
 * Subclass of ProfileActivity that fills in its view fields and intent extras and routes menu and
 * key events to it. intentBuilder returns a builder that stores an account id, an account and a
 * list of identifiers as intent extras, and onCreate and setIntent copy those extras back into
 * contactId, account and ids. During super.onCreate this activity's ViewInjector is the current
 * notifier and the activity is registered as a listener; the previous notifier is restored
 * afterwards. Each setContentView overload then reports through contentHelper, and onViewChanged
 * binds every view field by id before calling setupViews. Options menu items map to sendMessage,
 * finish and startCall.
 */
package com.ralvera.android.ui.contacts.profile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.account.AccountParcelable;
import com.ralvera.android.ui.gallery.GalleryView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
final public class ProfileActivity_ extends ProfileActivity implements ViewFinder, InjectionTarget {
    /**
     * Notifier owned by this activity; it is the current ViewInjector notifier only while
     * super.onCreate runs, and every setContentView overload notifies through it.
     */
    private final ViewInjector contentHelper = new ViewInjector();
    private static final Logger LOG = LoggerFactory.getLogger(ProfileActivity_.class);

    /**
     * Creates a builder for intents that start this activity.
     *
     * @param context context
     *
     * @return builder
     */
    public static ProfileActivityBuilder intentBuilder(Context context) {
        return new ProfileActivityBuilder(context);
    }

    /**
     * Builds the launching intent; its extra keys must match the keys updateMenuItems reads, or
     * the values never reach the activity's fields.
     */
    public static final class ProfileActivityBuilder extends ActivityIntentBuilder<ProfileActivityBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public ProfileActivityBuilder(Context context) {
            super(context, ProfileActivity_.class);
        }

        /**
         * Stored as a long extra and read back with getLong into contactId.
         */
        public ProfileActivityBuilder withAccountId(long accountId) {
            return super.extra("com.ralvera.android.accountID", accountId);
        }

        public ProfileActivityBuilder withAccount(AccountParcelable account) {
            return super.extra("com.ralvera.android.account", account);
        }

        /**
         * Stored as a string list extra and read back with getStringArrayList into ids.
         */
        public ProfileActivityBuilder withIdentifiers(ArrayList<String> identifiers) {
            return super.extra("com.ralvera.android.identifiers", identifiers);
        }

        @Override
        public void startForResult(int requestCode) {
            // Picks the launcher in priority order: support fragment, then platform fragment, then
            // the context itself. Only the activity path, and a platform fragment on API 16 or
            // later, pass lastOptions along with the request code.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else if (this.fragment != null) {
                // Passing an options bundle to Fragment.startActivityForResult needs API 16, so
                // older releases start without lastOptions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    this.fragment.startActivityForResult(this.intent, requestCode);
                }
            } else if (this.context instanceof Activity) {
                // ActivityCompat makes the API level check for the options bundle itself, so no
                // version branch is needed here.
                ActivityCompat.startActivityForResult(((Activity) this.context), this.intent, requestCode, this.lastOptions);
            } else {
                // A context that is not an Activity can only call startActivity, so requestCode is
                // dropped and no result comes back to the caller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.context.startActivity(this.intent, this.lastOptions);
                } else {
                    this.context.startActivity(this.intent);
                }
            }
        }
    }

    /**
     * Copies whichever of the three extras are present into contactId, account and ids. A missing
     * key leaves that field unchanged, and null extras change nothing. It runs before
     * super.onCreate so the fields are already set when ProfileActivity.onCreate runs, and runs
     * again after setIntent.
     */
    private void updateMenuItems() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("com.ralvera.android.accountID")) {
                // The containsKey guard matters because getLong returns 0 for a missing key, which
                // would otherwise overwrite an id already held in contactId.
                this.contactId = extras.getLong("com.ralvera.android.accountID");
            }
            if (extras.containsKey("com.ralvera.android.account")) {
                this.account = (AccountParcelable) extras.getParcelable("com.ralvera.android.account");
            }
            if (extras.containsKey("com.ralvera.android.identifiers")) {
                this.ids = extras.getStringArrayList("com.ralvera.android.identifiers");
            }
        }
    }

    @Override
    public final void onViewChanged(final ViewFinder host) {
        // Every field is assigned before setupViews runs on the last line, so setupViews sees all
        // ten lookups done.
        this.actionButton = (FloatingActionButton) host.findViewById(R.id.fab);
        this.headerView = host.findViewById(R.id.shadow_bottom);
        this.galleryView = (GalleryView) host.findViewById(R.id.gallery_view);
        this.shadowTop = host.findViewById(R.id.shadow_top);
        this.collapsingToolbar = (CollapsingToolbarLayout) host.findViewById(R.id.collapsing_toolbar);
        this.titleView = (TextView) host.findViewById(R.id.title);
        this.appBar = (AppBarLayout) host.findViewById(R.id.appbar_layout);
        this.viewPager = (ViewPager) host.findViewById(R.id.view_pager);
        this.toolbar = (Toolbar) host.findViewById(R.id.toolbar);
        this.tabLayout = (TabLayout) host.findViewById(R.id.tab_layout);
        setupViews();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The notifier being replaced is kept so it can be put back once super.onCreate returns,
        // which limits this activity's notifier to that window.
        final ViewInjector previousHelper = ViewInjector.replaceNotifier(this.contentHelper);
        ViewInjector.registerOnViewChangedListener(this);
        updateMenuItems();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousHelper);
        // The layout is set after the notifier is restored; the overridden setContentView notifies
        // contentHelper directly, so view binding still happens here.
        setContentView(R.layout.activity_profile);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        // The menu is inflated before calling super so the parent sees these items; the returned
        // boolean decides whether the menu is shown.
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API 5 the platform does not turn the back key into onBackPressed, so a first,
        // non-repeated back press calls it here; the event still goes on to super.
        if (SdkVersionHelper.getSdkInt() < 5 && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Each handled item returns true at once to consume the event; an id that matches none of
        // the three falls through to the parent's handling.
        if (id == R.id.menu_chat) {
            {
                sendMessage();
            }
            result = true;
            return result;
        } else {
            // android.R.id.home is the toolbar's up button; here it simply finishes this activity.
            if (id == android.R.id.home) {
                {
                    finish();
                }
                result = true;
                return result;
            } else {
                if (id == R.id.menu_call) {
                    {
                        startCall();
                    }
                    result = true;
                    return result;
                } else {
                    result = super.onOptionsItemSelected(item);
                }

            }

        }

        return result;
    }

    @Override
    public final void setContentView(int layoutResId) {
        // Each overload notifies after super, so the new view hierarchy exists when the view
        // lookups run.
        super.setContentView(layoutResId);
        this.contentHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        this.contentHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.contentHelper.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        // Re-reading the extras brings the fields in line with the new intent, but a key absent
        // from it leaves the old value in its field.
        super.setIntent(newIntent);
        updateMenuItems();
    }
}
