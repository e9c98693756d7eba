/*
 * Fills selectedAccounts from the intent extras before the contact picker is created, then
 * inflates the contacts layout and toolbar menu. Toolbar actions are routed to select-all, search
 * and closing. IntentBuilder stores the list under the key that initPresenter reads, and
 * initPresenter runs again when setIntent replaces the intent. After the layout is set,
 * injectionScope calls back onViewChanged, which binds the action button and sets it from the
 * presenter's current selection count.
 */
package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;
import com.ralvera.android.app.account.UAccountIDParcelable;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class AddGroupMemberActivity_ extends AddGroupMemberActivity implements ViewFinder, InjectionTarget {
    private static final Logger log = LoggerFactory.getLogger(AddGroupMemberActivity_.class);
    private final ViewInjector injectionScope = new ViewInjector();

    public static IntentBuilder intent(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * selectedAccounts is taken from the extras only when the key is present; otherwise the field
     * keeps its previous value. The parent reads selectedAccounts.size() in onCreate and iterates
     * it in createPresenter, so callers must supply this extra.
     */
    private void initPresenter() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("com.ralvera.android.selected.accounts")) {
                selectedAccounts = extras.getParcelableArrayList("com.ralvera.android.selected.accounts");
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The previous injector is saved and restored after super.onCreate, so injectionScope is
        // swapped in only while this activity registers itself and the parent sets up.
        ViewInjector injectionScopeBackup = ViewInjector.replaceNotifier(injectionScope);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        // Must run before super.onCreate, because the parent's onCreate and createPresenter both
        // read selectedAccounts.
        initPresenter();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(injectionScopeBackup);
        // onViewChanged reads presenter, so the layout is set only after super.onCreate has run.
        setContentView(R.layout.activity_contacts);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        actionButton = (Button)finder.findViewById(R.id.action_button);
        // Seeds the action button from the number of contacts currently selected in the presenter.
        updateActionButton(presenter.selection.getSelectedCount());
    }

    @Override
    public final void setContentView(int resId) {
        super.setContentView(resId);
        injectionScope.notifyViewChanged((ViewFinder)this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        injectionScope.notifyViewChanged((ViewFinder)this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectionScope.notifyViewChanged((ViewFinder)this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        initPresenter();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5, a first, non-repeated back key press is forwarded to onBackPressed;
        // super.onKeyDown still receives the event.
        if(SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_toolbar, menu);
        // The toolbar menu is inflated before the parent adds its own items, and the parent's
        // return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
            // The select-all item selects every contact through selectAll().
            case R.id.menu_select_all: {
                selectAll();
                result = true;
                break;
            }
            // Search and home are consumed here; home goes through closeScreen rather than a plain
            // finish.
            case R.id.menu_search: {
                applySearch();
                result = true;
                break;
            }
            case android.R.id.home: {
                closeScreen();
                result = true;
                break;
            }
        }
        return result;
    }

    public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, AddGroupMemberActivity_.class);
        }

        /**
         * Stores the list under the same key that initPresenter reads and that
         * AddGroupMemberActivity uses for its result extra.
         */
        public final IntentBuilder selectedAccounts(ArrayList<UAccountIDParcelable> selectedAccounts) {
            return super.extra("com.ralvera.android.selected.accounts", selectedAccounts);
        }

        @Override
        public final void startForResult(int requestCode) {
            // Launches from a support fragment, a platform fragment, an Activity or any other
            // context, in that order. Options are passed only on SDK 16 and above. A non-Activity
            // context starts the screen without a result, ignoring requestCode.
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if(fragment != null) {
                if(Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if(context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else {
                if(Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }
}
