/*
 * Launches and runs a profile screen subclass. A nested builder puts host, email, key and
 * edit-profile extras into an Intent, and the activity reads those same keys back into inherited
 * fields in onCreate and whenever setIntent replaces the intent. View binding goes through
 * ViewInjector: onCreate registers the activity as a listener, and each setContentView overload
 * notifies the helper, which calls onViewChanged to look up views by ID and then setupViews. Up
 * navigation finishes the activity, and on very old platforms the back key is routed to
 * onBackPressed.
 */
package com.ralvera.android.ui.contacts.profile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import com.ralvera.android.R;
import com.ralvera.android.ui.gallery.GalleryView;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class MyProfileActivity_ extends MyProfileActivity implements ViewFinder, InjectionTarget {
	private static final Logger logger = LoggerFactory.getLogger(MyProfileActivity_.class);
	
    /**
     * Notifier that the setContentView overloads fire; it is installed during onCreate so the
     * listener registration made there attaches this activity to it.
     */
    private final ViewInjector helper = new ViewInjector();

    public static IntentBuilder builder(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Copies each extra only when its key is present, so a missing key leaves its field as it was,
     * and nothing is read when the intent has no extras. The keys match the ones the IntentBuilder
     * writes.
     */
    private void loadUserImages() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("com.ralvera.android.confirm.email.host")) {
                confirmUrl = ((String) extras_.getString("com.ralvera.android.confirm.email.host"));
            }
            if (extras_.containsKey("com.ralvera.android.confirm.email.email")) {
                confirmEmail = ((String) extras_.getString("com.ralvera.android.confirm.email.email"));
            }
            if (extras_.containsKey("com.ralvera.android.edit.profile")) {
                openProfileTab = ((boolean) extras_.getBoolean("com.ralvera.android.edit.profile"));
            }
            if (extras_.containsKey("com.ralvera.android.confirm.email.key")) {
                emailToken = ((String) extras_.getString("com.ralvera.android.confirm.email.key"));
            }
        }
    }

	@Override
	public final void onViewChanged(ViewFinder finder) {
		appBarLayout = ((AppBarLayout) finder.findViewById(R.id.appbar_layout));
		tabLayout = ((TabLayout) finder.findViewById(R.id.tab_layout));
		galleryHeader = ((View) finder.findViewById(R.id.shadow_top));
		toolbar = ((Toolbar) finder.findViewById(R.id.toolbar));
		titleView = ((TextView) finder.findViewById(R.id.title));
		viewPager = ((ViewPager) finder.findViewById(R.id.view_pager));
		floatingButton = ((FloatingActionButton) finder.findViewById(R.id.fab));
		galleryFooter = ((View) finder.findViewById(R.id.shadow_bottom));
		galleryView = ((GalleryView) finder.findViewById(R.id.gallery_view));
		setupViews();
	}
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Installs this activity's helper while super.onCreate runs, then passes back the notifier
        // returned here, so registrations made during creation go to this helper. Extras are read
        // first so the superclass already sees them in its onCreate.
        ViewInjector helper_ = ViewInjector.replaceNotifier(helper);
        ViewInjector.registerOnViewChangedListener(this);
        loadUserImages();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(helper_);
        // Inflating the layout notifies the helper, which binds the views and calls setupViews
        // after the creation state has been loaded.
        setContentView(R.layout.activity_profile);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	// On API levels below 5 a first, non-repeated back press is routed to onBackPressed; the
    	// event still goes on to super.onKeyDown afterwards.
    	if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
    	
		return super.onKeyDown(keyCode, event);
    	
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's home/up item closes the screen and reports the event as handled; every
            // other item is left to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public final void setContentView(int layoutResID) {
        // Each overload notifies the helper only after the content is set, so onViewChanged finds
        // its views in the new hierarchy.
        super.setContentView(layoutResID);
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        // Re-reads the extras so the fields follow the replacement intent; keys absent from it
        // keep their old values.
        super.setIntent(newIntent);
        loadUserImages();
    }

    public static final class IntentBuilder
        extends ActivityIntentBuilder<MyProfileActivity_.IntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, MyProfileActivity_.class);
        }

        public final IntentBuilder host(String host) {
            return super.extra("com.ralvera.android.confirm.email.host", host);
        }

        public final IntentBuilder email(String email) {
            return super.extra("com.ralvera.android.confirm.email.email", email);
        }

        public final IntentBuilder editProfile() {
            // Always stores true; when this call is skipped the key is absent and loadUserImages
            // leaves openProfileTab unassigned.
            return super.extra("com.ralvera.android.edit.profile", true);
        }

        public final IntentBuilder key(String key) {
            return super.extra("com.ralvera.android.confirm.email.key", key);
        }

        @Override
        public final void startForResult(int requestCode) {
            // Starts from the most specific caller: support fragment, then framework fragment,
            // then an Activity context through ActivityCompat. Only API 16 and up accept the
            // options bundle. A plain non-Activity Context cannot receive results, so requestCode
            // is dropped in that branch.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    } 
                } 
            } 
        }
    }

}
