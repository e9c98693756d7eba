/*
 * Opens an image viewer screen that is configured by two intent extras: a page Optional and a list
 * of ImageContainer items. It binds the progress wheel and gallery view once the layout is set.
 * IntentBuilder writes the extras under the same keys that loadExtras reads, and loadExtras runs
 * before super.onCreate and again on setIntent. Each setContentView overload notifies
 * injectionScope, which calls back onViewChanged to look up the views and then run setupViews.
 */
package com.ralvera.android.ui.gallery;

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

import com.google.common.base.Optional;
import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.ViewFinder;
import com.ralvera.android.R;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

@SuppressLint("Registered")
public final class ImageViewerActivity_ extends ImageViewerActivity implements ViewFinder, InjectionTarget {
    private final ViewInjector injectionScope = new ViewInjector();

    public static IntentBuilder intent(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Copies the extras into the page and images fields. With no extras bundle or a missing key
     * the field keeps its previous value, so a new intent without the page key leaves the old page
     * in place. The page value comes back as a Serializable and is cast unchecked to
     * Optional<String>.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("com.ralvera.android.page")) {
                page = (Optional<String>) extras.getSerializable("com.ralvera.android.page");
            }
            if(extras.containsKey("com.ralvera.android.images")) {
                images = extras.getParcelableArrayList("com.ralvera.android.images");
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The injector returned by replaceNotifier is kept and handed back right after
        // super.onCreate, so the swap to injectionScope covers only this registration and the base
        // class setup.
        ViewInjector injectionScopeBackup = ViewInjector.replaceNotifier(injectionScope);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        // Extras are read before super.onCreate so page and images are already filled when the
        // base class runs its own creation code.
        loadExtras();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(injectionScopeBackup);
        // Setting the layout last triggers onViewChanged through injectionScope, so spinner and
        // galleryView are bound only after creation has finished.
        setContentView(R.layout.activity_image_viewer);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        spinner = (ProgressWheel)finder.findViewById(R.id.progress);
        galleryView = (GalleryZoomableView)finder.findViewById(R.id.gallery_view);
        // setupViews runs only after both views have been looked up, so it can rely on spinner and
        // galleryView being assigned.
        setupViews();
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
        loadExtras();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK levels below 5, the first back key press (not a repeat) is turned into
        // onBackPressed. The event is still passed on to super either way.
        if(SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
            // The action bar home button closes the viewer with finish. Every other item goes to
            // the default branch, and placing it first in the switch does not change which case
            // matches.
            case android.R.id.home: {
                finish();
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
            super(context, ImageViewerActivity_.class);
        }

        public final IntentBuilder page(Optional<String> page) {
            return super.extra("com.ralvera.android.page", page);
        }

        public final IntentBuilder images(ArrayList<ImageContainer> images) {
            return super.extra("com.ralvera.android.images", images);
        }

        @Override
        public final void startForResult(int requestCode) {
            // Launch order is support fragment, then platform fragment, then an Activity context,
            // then any other context. The options Bundle is passed only on SDK 16 and above, where
            // the overloads taking it exist. A non-Activity context uses startActivity, so
            // requestCode is dropped and no result comes back.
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
