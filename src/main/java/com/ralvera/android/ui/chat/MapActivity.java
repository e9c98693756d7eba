/*
 * Shows a shared location on a Google map with a marker and puts the venue's address and name in
 * the action bar. When another user shared the location and their contact can be found, it also
 * shows that contact's avatar and name and a live distance from the device to the point. The
 * subclass MapActivity_ fills the protected fields from intent extras and calls resolveSender
 * before this onCreate runs. Once the layout is set, it binds the views and calls
 * updateContactView. The map arrives later through onMapReady; until then `map` is absent and the
 * my-location menu item stays hidden.
 */
package com.ralvera.android.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.AddressBookItem;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.Contact;
import com.ralvera.UiUtils;
import com.ralvera.FlakeId;
import com.ralvera.GeoLocation2;
import com.ralvera.OptionalUtils;
import com.ralvera.StringUtils2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;

import java.util.Locale;

public class MapActivity extends WiperActivity implements OnMapReadyCallback
{
    /**
     * Taken from the application instance once, when the class loads, and shared by every
     * instance.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    /**
     * One-slot output buffer reused by each distance calculation: Location.distanceBetween writes
     * the distance in metres into index 0. Being static, it is shared by all instances of the
     * activity.
     */
    private static final float[] distanceResults = new float[1];

    /**
     * These fields are written by MapActivity_.loadExtras before onCreate runs; each keeps its
     * default (null or false) when its extra is missing from the intent.
     */
    protected LatLng coordinates;
    protected String venueAddress;
    /**
     * String form of an AccountId, turned into `sender` by resolveSender.
     */
    protected String senderId;
    protected String venueName;
    /**
     * True for a location the user shared, which turns off both the contact views and the
     * distance.
     */
    protected boolean isMy;

    /**
     * contactImageView and avatarView are bound to the same view; MapActivity_.onViewChanged casts
     * one to the other.
     */
    protected View contactImageView;

    protected View contactDetailsView;

    protected TextView distanceView;

    protected WiperAvatarView avatarView;

    protected TextView nameView;

    /**
     * Stays absent until onMapReady; MapActivity_ reads it when the my-location item is tapped.
     */
    Optional<GoogleMap> map = Optional.absent();

    private boolean imperialUnits;
    /**
     * Present only when a senderId extra was supplied and parsed.
     */
    private Optional<AccountId> sender = Optional.absent();

    /**
     * Maps the location's lat/lon to LatLng, its text to the venue name and its description to the
     * venue address. When sender is absent, no senderId extra is written, so the activity shows
     * neither contact nor distance.
     */
    public static Intent newIntent(Context context, GeoLocation2 location, boolean isMy, Optional<AccountId> sender) {
        MapActivity_.IntentBuilder intentBuilder = MapActivity_
                .intent(context)
                .coordinates(new LatLng(location.lat, location.lon))
                .venueName(location.text)
                .venueAddress(location.description)
                .isMy(isMy);
        if (sender.isPresent()) {
            intentBuilder.senderId(sender.get().toString());
        }
        return intentBuilder.get();
    }

    /**
     * Must run after the extras are loaded and before updateContactView, which depends on
     * `sender`.
     */
    protected final void resolveSender() {
        if (senderId != null) {
            sender = Optional.of(AccountId.parse(senderId));
        }
    }

    /**
     * Hides both contact views unless the location came from another user whose contact can be
     * found; the name view shows the contact's name.
     */
    protected final void updateContactView() {
        // Starts false so both views are gone for a user's own location, when no sender is known,
        // or when the contact lookup finds nothing.
        boolean visible = false;

        if (canShowDistance()) {
            // canShowDistance has already checked that sender is present.
            Optional<Contact> senderContact = UiUtils.getContactForAddress(sender.get());

            if (senderContact.isPresent()) {
                visible = true;

                Contact contact = senderContact.get();
                Optional addressBookItemOptional = WiperApplication.getInstance().addressBook.findByRecord(contact);
                FlakeId avatarId = contact.getAvatarId();
                // Flattens the nested Optional from the address book entry into one URI Optional.
                // The loader also gets the avatar id and, as its last argument, an avatar drawable
                // built from the contact's name.
                Optional uri = OptionalUtils.flatten(addressBookItemOptional.transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));

                imageLoader.load(avatarView, uri, Optional.fromNullable(avatarId),
                        AvatarDrawableFactory.createAvatar(contact.getName(), avatarView));
                nameView.setText(contact.getName());
            }
        }

        ViewUtils.setVisibleOrGone(contactImageView, visible);
        ViewUtils.setVisibleOrGone(contactDetailsView, visible);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Get the MapFragment and register for the callback
        // when the map is ready for use
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later; until then the map-dependent parts stay inactive.
        mapFragment.getMapAsync(this);

        getDelegate()
                .getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        ActionBar bar = getSupportActionBar();
        // Each bar text is set only when non-empty. These fields are already filled because
        // MapActivity_ loads extras before calling this method.
        if (StringUtils2.isNotEmpty((CharSequence) venueAddress)) {
            bar.setTitle(venueAddress);
        }
        if (StringUtils2.isNotEmpty((CharSequence) venueName)) {
            bar.setSubtitle(venueName);
        }

        trackEvent(AnalyticsEvents.sharedLocationInteracted(Properties.SharedLocationInteraction.VIEWED));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue = super.onCreateOptionsMenu(menu);

        MenuItem myLocationItem = menu.findItem(R.id.action_my_location);
        // MapActivity_ inflates the menu before calling here, so the item exists. It is hidden
        // until the map is ready, and onMapReady rebuilds the menu through invalidateOptionsMenu.
        myLocationItem.setVisible(map.isPresent());

        return returnValue;
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-read on every resume, so a change of default locale while paused takes effect on
        // return. Only Locale.US selects miles.
        imperialUnits = Locale.US.equals(Locale.getDefault());
    }

    @Override
    public final void onMapReady(GoogleMap mapController)
    {
        this.map = Optional.of(mapController);

        // Configure map
        mapController.getUiSettings().setMyLocationButtonEnabled(false);
        mapController.setMyLocationEnabled(true);
        mapController.getUiSettings().setAllGesturesEnabled(true);

        // Marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(coordinates);
        mapController.addMarker(markerOptions);

        // Center the camera on the shared location
        mapController.moveCamera(CameraUpdateFactory.newLatLng(coordinates));

        // Each device location update recomputes the distance, but only for another user's
        // location with a known sender.
        mapController.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
        {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng myLocation = MapActivity.toLatLng(location);
                if (canShowDistance()) {
                    Location.distanceBetween(coordinates.latitude, coordinates.longitude, myLocation.latitude, myLocation.longitude, distanceResults);
                    float distance = distanceResults[0];

                    String formattedDistance;
                    if (imperialUnits) {
                        // Metres to miles; for example, 1609.344 m gives about 1.0, which
                        // formatDistance prints as "1".
                        float miles = distance * 0.0006213712f;
                        formattedDistance = formatDistance(miles, R.string.distance_miles);
                    } else {
                        // Metres to kilometres; for example, 2500 m gives 2.5, printed as "2.50".
                        float km = distance * 0.001f;
                        formattedDistance = formatDistance(km, R.string.distance_km);
                    }

                    distanceView.setText(formattedDistance);
                }
            }
        });

        invalidateOptionsMenu();
    }

    /**
     * Gates both the distance text and the contact views.
     */
    private boolean canShowDistance() {
        return ! isMy && sender.isPresent();
    }

    private String formatDistance(float value, int stringResource) {
        // Rounds to hundredths, then tests for a fractional part. For example, 2.5 gives 250/100 =
        // 2.5, which has a fraction, so it prints "2.50". A value of 3.004 gives round(300.4) =
        // 300, then 3.0, which is whole, so it prints "3". String.format uses the default locale's
        // decimal separator.
        boolean hasFraction = Math.round(value * 100) / 100f % 1 != 0;

        if (hasFraction) {
            return getString(stringResource, String.format("%.2f", value));
        } else {
            return getString(stringResource, String.format("%.0f", value));
        }
    }

    /**
     * Shared by the distance listener and by MapActivity_'s my-location handling.
     */
    static LatLng toLatLng(final Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }


}
