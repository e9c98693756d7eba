/*
 * Subclass that finishes wiring the user search screen: it inflates the layout and menu, fills the
 * view fields, hooks up click handlers and builds the launch intent. Setting the content view
 * makes the injector call onViewChanged, which finds the views, attaches listeners and binds the
 * list. Result and visibility callbacks from the search presenter are re-posted to the main looper
 * before the base class touches any view. The intent builder picks the caller that starts the
 * activity and passes launch options where the platform accepts them.
 */
package com.ralvera.android.ui.contacts.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import android.support.v4.app.ActivityCompat;
import com.ralvera.AccountSearchPresenter;
import com.ralvera.AnalyticsEvents;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.core.struct.TAccount;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class UserSearchActivity_ extends UserSearchActivity
    implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(UserSearchActivity_.class);

    /**
     * Entry point the base class's start method uses to build and fire the launch intent.
     */
    public static UserSearchActivity_.UserSearchIntentBuilder intentBuilder(Context context) {
        return new UserSearchActivity_.UserSearchIntentBuilder(context);
    }

    /**
     * Handler.post defers the base handling to the main looper even when the caller is already on
     * it, so the list and adapter are changed on the main thread only.
     */
    @Override
    public final void onAccountFound(final TAccount account) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                UserSearchActivity_.super.onAccountFound(account);
            }

        });
    }

    /**
     * Runs from the injector after setContentView; a view missing from the layout comes back null,
     * and the null checks skip wiring for it.
     */
    @Override
    public final void onViewChanged(ViewFinder finder) {
        this.loadingListView = (EndlessLoadingListView) finder.findViewById(R.id.loadingList);
        this.listView = (ListView) finder.findViewById(R.id.list);
        this.searchTipView = finder.findViewById(R.id.search_tip);
        this.emptyFilterView = (EmptyFilterView) finder.findViewById(R.id.empty_view);

        // Retrying sends the presenter's lastQuery again.
        View try_again = finder.findViewById(R.id.try_again);
        if (try_again != null) {
            try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AccountSearchPresenter presenter = UserSearchActivity_.this.searchController;
                    presenter.search(presenter.lastQuery);
                }

            });
        }

        // An item click opens a profile page for the account in that row.
        if (this.listView != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UserSearchActivity activity = UserSearchActivity_.this;
                    // The adapter's items are read as accounts; a null item is only logged.
                    TAccount item = (TAccount) parent.getAdapter().getItem(position);
                    if (item == null) {
                        UserSearchActivity.logger.error("Account is null");
                    } else if (ObjectUtils.equals(item.getID(), activity.currentUser.getId())) {
                        MyProfileActivity.start(activity);
                    } else {
                        activity.trackEvent(AnalyticsEvents.contactProfileViewed(Properties.ViewedContactProfileFrom.USERNAME_QUERY));
                        ProfileActivity.startWithAccount(activity, item);
                    }
                }

            });
        }

        // Called last, after listView has been assigned above.
        this.bindListView();
    }

    /**
     * Posted to the main looper for the same reason as onAccountFound.
     */
    @Override
    public final void setSearchTipVisible(final boolean visible) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                UserSearchActivity_.super.setSearchTipVisible(visible);
            }

        });
    }

    /**
     * This activity's injector stays the active notifier only while the base onCreate runs, and
     * the previous one is restored afterwards. Views are found later, when setContentView below
     * triggers onViewChanged.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        final ViewInjector previousViewInjector = ViewInjector.replaceNotifier(this.injector);

        ViewInjector.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);

        ViewInjector.replaceNotifier(previousViewInjector);
        this.setContentView(R.layout.activity_user_search);
    }

    /**
     * The menu is inflated before the base call so the search item is already present when the
     * base looks it up.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_user_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Platforms below API level 5 do not route the back key to onBackPressed, so key code 4 with
     * no repeat is forwarded by hand.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if(SdkVersionHelper.getSdkInt() < 5) {
            if(keyCode == 4 && event.getRepeatCount() == 0) {
                this.onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Up navigation closes the screen; any other item goes to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The injector set as notifier in onCreate; each setContentView overload tells it the views
     * changed.
     */
    private final ViewInjector injector = new ViewInjector();
    /**
     * Bound to the main looper so the posted callbacks run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All three overloads run the same notify step after setting the content, so onViewChanged
     * runs whichever overload is used.
     */
    @Override
    public final void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }

    /**
     * Builds the intent for this activity and chooses the caller that launches it.
     */
    public static final class UserSearchIntentBuilder
            extends ActivityIntentBuilder<UserSearchActivity_.UserSearchIntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public UserSearchIntentBuilder(Context context) {
            super(context, UserSearchActivity_.class);
        }

        /**
         * Tries a support fragment first, then a framework fragment, then an Activity context. Any
         * other context can only start the activity and gets no result. The options bundle is
         * passed only from API level 16.
         */
        @Override
        public final void startForResult(int requestCode) {
            if(supportFragment != null) {
                supportFragment.startActivityForResult(this.intent, requestCode);
            } else if(fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    fragment.startActivityForResult(this.intent, requestCode);
                }
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                this.context.startActivity(this.intent, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }
        }
    }
}
