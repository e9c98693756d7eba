/*
 * Provides MapActivity's plumbing: it reads intent extras into the protected fields, binds views,
 * inflates the options menu, handles the up and my-location items, and builds launch intents.
 * onCreate installs its own ViewInjector as notifier, loads extras and resolves the sender, then
 * calls the base onCreate. The base onCreate's setContentView reaches the overrides here, which
 * notify the helper so the views get bound and the contact view updated. Afterwards the previous
 * notifier is restored. IntentBuilder and loadExtras use the same extra key strings, so the two
 * must change together.
 */
package com.ralvera.android.ui.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;

public final class MapActivity_ extends MapActivity
    implements ViewFinder, InjectionTarget
{


    /**
     * Per-instance notifier; the setContentView overrides use it to trigger view binding.
     */
    private final ViewInjector helper = new ViewInjector();

    public static MapActivity_.IntentBuilder intent(Context context) {
        return new MapActivity_.IntentBuilder(context);
    }

    /**
     * Each field is assigned only when its key is present, so missing keys leave the current
     * value: the default at first, or an earlier intent's value after setIntent.
     */
    private void loadExtras() {
        android.os.Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("com.ralvera.android.map.coordinates")) {
                coordinates = ((com.google.android.gms.maps.model.LatLng) extras_.getParcelable("com.ralvera.android.map.coordinates"));
            }
            if (extras_.containsKey("com.ralvera.android.map.venue.address")) {
                venueAddress = (extras_.getString("com.ralvera.android.map.venue.address"));
            }
            if (extras_.containsKey("com.ralvera.android.map.senderId")) {
                senderId = (extras_.getString("com.ralvera.android.map.senderId"));
            }
            if (extras_.containsKey("com.ralvera.android.map.venue.name")) {
                venueName = (extras_.getString("com.ralvera.android.map.venue.name"));
            }
            if (extras_.containsKey("com.ralvera.android.map.isMy")) {
                isMy = (extras_.getBoolean("com.ralvera.android.map.isMy"));
            }
        }
    }

    @Override
    public final void onViewChanged(ViewFinder finder_) {
        contactImageView = ((View) finder_.findViewById(R.id.contact_image));
        distanceView = ((android.widget.TextView) finder_.findViewById(R.id.distance));
        nameView = ((android.widget.TextView) finder_.findViewById(R.id.name));
        contactDetailsView = ((android.view.View) finder_.findViewById(R.id.contact_details));
        avatarView = ((WiperAvatarView) contactImageView);
        // Runs during setContentView inside onCreate, after resolveSender, so `sender` is already
        // set when the contact lookup happens.
        updateContactView();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The order matters. Extras and sender must be ready before super.onCreate, because its
        // setContentView binds views and reads `sender`. The previous notifier is restored
        // afterwards, so later injections elsewhere are not sent to this helper.
        ViewInjector previousHelper_ = ViewInjector.replaceNotifier(helper);
        ViewInjector.registerOnViewChangedListener(this);
        loadExtras();
        resolveSender();
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousHelper_);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater_ = getMenuInflater();
        // Inflates before calling super, so the base method can find and hide action_my_location.
        inflater_.inflate(R.menu.activity_location_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                // Below SDK 5, a first (non-repeated) back press is routed to onBackPressed. On
                // newer SDKs nothing extra happens. Every key still goes on to super.
                if ((SdkVersionHelper.getSdkInt()<5)) {
                    switch (keyCode) {
                        default:
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            if (event.getRepeatCount() == 0) {
                                onBackPressed();
                            }
                            break;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result_;
        int id_ = item.getItemId();
        // Up finishes this activity instead of navigating to a parent.
        if (id_ == android.R.id.home) {
            finish();
            result_ = true;
        } else {
            if (id_ == R.id.action_my_location) {
                // When the map is not ready or no location fix exists yet, the item is still
                // consumed and nothing moves.
                if (map.isPresent()) {
                    GoogleMap controller = map.get();
                    // Null until the map has a location fix.
                    Location myLocation = controller.getMyLocation();
                    if (myLocation != null) {
                        controller.animateCamera(CameraUpdateFactory.newLatLng(toLatLng(myLocation)));
                    }
                }
                result_ = true;
            } else {
                result_ = super.onOptionsItemSelected(item);
            }
        }
        return result_;
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies the helper so views are bound again after any
        // layout change.
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        helper.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reloads the extras so the fields follow the new intent; keys missing from it keep their
        // earlier values.
        loadExtras();
    }

    /**
     * Fluent builder: each setter stores one extra under the key that loadExtras reads back.
     */
    public static final class IntentBuilder
        extends ActivityIntentBuilder<MapActivity_ .IntentBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, MapActivity_.class);
        }

        public final MapActivity_ .IntentBuilder coordinates(LatLng coordinates) {
            // LatLng is stored as a Parcelable and read back with getParcelable.
            return (super.extra("com.ralvera.android.map.coordinates", coordinates));
        }

        public final MapActivity_ .IntentBuilder venueAddress(String venueAddress) {
            return (super.extra("com.ralvera.android.map.venue.address", venueAddress));
        }

        public final MapActivity_ .IntentBuilder isMy(boolean isMy) {
            return (super.extra("com.ralvera.android.map.isMy", isMy));
        }

        @Override
        public final void startForResult(int requestCode) {
            // Picks the launcher in this order: support fragment, platform fragment, activity, and
            // finally plain context. A plain context is not an activity, so it can only
            // startActivity, and requestCode is dropped. The options bundle is passed on Jelly
            // Bean and later, and always through ActivityCompat.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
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

        public final MapActivity_ .IntentBuilder senderId(String senderId) {
            // Holds the AccountId's string form, which resolveSender parses back.
            return (super.extra("com.ralvera.android.map.senderId", senderId));
        }

        public final MapActivity_ .IntentBuilder venueName(String venueName) {
            return (super.extra("com.ralvera.android.map.venue.name", venueName));
        }

    }

}
