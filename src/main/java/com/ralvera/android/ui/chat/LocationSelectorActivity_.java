/*
 * Concrete location-picker screen. When the content view is set it binds the card view and the
 * action button, which returns the selected position as the result. It also inflates the menu and
 * sends the home and my-location items to their handlers. The parent's onCreate sets the layout,
 * and that triggers onViewChanged while this activity's injector is installed.
 */
package com.ralvera.android.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class LocationSelectorActivity_ extends LocationSelectorActivity implements ViewFinder, InjectionTarget {
    private final ViewInjector viewHelper = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // May be null if the layout lacks the view.
        this.cardView = hasViews.findViewById(R.id.card_view);
        View actionButtonView = hasViews.findViewById(R.id.action_button);
        if (actionButtonView != null) {
            actionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LocationSelectorActivity_ activity = LocationSelectorActivity_.this;

                    // The selected position, or absent when no marker was ever placed.
                    Optional position = activity.selectedMarker.transform(positionMapper);

                    if (position.isPresent()) {
                        Intent data = new Intent();
                        // LatLng is Parcelable, so it goes straight into the result intent. With
                        // no marker, the button ends the screen as cancelled instead.
                        data.putExtra(LocationSelectorActivity.resultExtra, (Parcelable)position.get());
                        activity.finishWithResult(RESULT_OK, data);
                    } else {
                        activity.finishWithResult(RESULT_CANCELED, null);
                    }
                }
            });
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This activity's injector is active only while the parent's onCreate runs, and the
        // previous one is put back afterwards.
        ViewInjector previous = ViewInjector.replaceNotifier(this.viewHelper);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflating first lets the parent's onCreateOptionsMenu find action_my_location and set
        // its visibility.
        this.getMenuInflater().inflate(R.menu.activity_location_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform levels below 5 the back key is routed to onBackPressed here, which sets the
        // cancelled result.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handledSuper = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
        } else if (itemId == R.id.action_my_location) {
            // Goes back to the device location and turns following on again, if a fix is
            // available.
            this.moveToCurrentLocation();
        } else {
            handledSuper = super.onOptionsItemSelected(item);
        }

        return handledSuper;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change binds the views again through onViewChanged.
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewHelper.notifyViewChanged(this);
    }
}
