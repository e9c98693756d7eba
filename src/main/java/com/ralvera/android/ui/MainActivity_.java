/*
 * Adds view binding, intent extras and menu wiring to the main activity through AndroidAnnotations
 * helpers. During onCreate its own ViewInjector is the notifier while the superclass runs. Then
 * setContentView inflates the toolbar layout, and through the injector onViewChanged binds the
 * pager, tab layout and toolbar before calling initialize. The initial tab travels as a
 * serializable extra: IntentBuilder writes it, and it is read into pendingTab on create and on
 * every setIntent.
 */
package com.ralvera.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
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

import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.BlockingViewPager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class MainActivity_
    extends MainActivity
    implements ViewFinder, InjectionTarget
{
    private static final Logger log = LoggerFactory.getLogger(MainActivity_.class);

    private final ViewInjector injector = new ViewInjector();


    public static MainActivity_.IntentBuilder builderFor (Context context)
    {
        return new MainActivity_.IntentBuilder(context);
    }


    /**
     * With no extras or no matching key, pendingTab keeps its current value.
     */
    private void readInitialTab ()
    {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null && extras_.containsKey("initialTab")) {
            this.pendingTab = (com.ralvera.android.ui.MainActivityTab)extras_.getSerializable("initialTab");
        }
    }


    @Override
    public final void onViewChanged (ViewFinder finder)
    {
        // The casts assume the layout holds these ids with these view types. initialize runs only
        // after all three fields are set.
        this.viewPager = ((BlockingViewPager) finder.findViewById(R.id.view_pager));
        this.tabLayout = ((TabLayout) finder.findViewById(R.id.tab_layout));
        this.toolbar = ((Toolbar) finder.findViewById(R.id.toolbar));

        initialize();
    }


    @Override
    public final void onCreate (Bundle bundle)
    {
        // The previous notifier is kept and put back after super.onCreate. This activity's
        // injector is therefore the notifier only while the superclass is created and this
        // activity registers as listener.
        ViewInjector previousInjector_ = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);

        this.activityManager = ((ActivityManager) getSystemService("activity"));
        // The extras are read before super.onCreate, so pendingTab is already filled while the
        // superclass is being created.
        readInitialTab();
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(previousInjector_);
        // Inflating here, after the notifier is restored, sets off the view notification and with
        // it view binding and initialize.
        setContentView(R.layout.activity_toolbar);
    }


    @Override
    public final boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onKeyDown (int keyCode, KeyEvent keyEvent)
    {
        // Below SDK level 5, the first non-repeated back key press is passed to onBackPressed by
        // hand. The key event still goes on to the superclass either way.
        if ((SdkVersionHelper.getSdkInt() < 5) && (keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }


    @Override
    public final boolean onOptionsItemSelected (MenuItem menuItem)
    {
        boolean _statement;
        // The search item is consumed here by configuring search. Any other item returns the
        // superclass result.
        if (menuItem.getItemId() == R.id.menu_search) {
            _statement = true;
            configureSearch();
        } else {
            _statement = super.onOptionsItemSelected(menuItem);
        }
        return _statement;
    }


    @Override
    public final void setContentView (int layoutResID)
    {
        // Each overload notifies the injector after the content is set, so views are bound again
        // whenever the content view is replaced.
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setContentView (View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setContentView (View view, ViewGroup.LayoutParams layoutParams)
    {
        super.setContentView(view, layoutParams);
        this.injector.notifyViewChanged(this);
    }


    @Override
    public final void setIntent (Intent intent)
    {
        // A new intent replaces pendingTab only if it carries the initial tab extra.
        super.setIntent(intent);
        readInitialTab();
    }


    public static final class IntentBuilder
        extends ActivityIntentBuilder<IntentBuilder>
    {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;


        public IntentBuilder (Context context)
        {
            super(context, com.ralvera.android.ui.MainActivity_.class);
        }


        /**
         * Stores the tab under the same key that readInitialTab looks for. An enum is
         * Serializable, so it fits a serializable extra.
         */
        public final IntentBuilder setInitialTab (MainActivityTab mainactivitytab)
        {
            return super.extra("initialTab", mainactivitytab);
        }


        @Override
        public final void startForResult(int i)
        {
            // Tries the support fragment first, then the framework fragment, which passes the last
            // options only from SDK 16 on. Otherwise an activity context goes through
            // ActivityCompat, and any other context uses plain startActivity, which drops the
            // request code.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, i);
            } else if (fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent, i, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, i);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, i, lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                context.startActivity(intent, lastOptions);
            } else {
                context.startActivity(intent);
            }
        }
    }

}
