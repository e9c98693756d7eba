/*
 * Map screen where the user picks one position with a single draggable marker, and gets that
 * position back as a result. The map arrives asynchronously in onMapReady, which wires the click,
 * drag and location listeners and places a first marker from the best last-known fix. While
 * autoFollow is true the marker tracks the device's location. A tap or a drag turns this off, and
 * the my-location menu action turns it back on. The card view is visible only while a marker
 * exists.
 */
package com.ralvera.android.ui.chat;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Optional;
import com.ralvera.BinaryFunction;
import com.ralvera.CollectionUtils2;
import com.ralvera.FunctionCombinators;
import com.ralvera.LocationProviders;
import com.ralvera.OptionalUtils;
import com.google.common.base.Function;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class LocationSelectorActivity extends WiperActivity implements OnMapReadyCallback {
    /**
     * Result extra key. Its value is the chosen LatLng.
     */
    public static final String resultExtra = LocationSelectorActivity.class.getName() + ".RESULT";
    private boolean autoFollow = true;
    protected View cardView;
    private static final MarkerPositionUpdater markerPositionUpdater = new MarkerPositionUpdater();
    private static final MarkerCreator markerCreator = new MarkerCreator();
    /**
     * The single marker. Once present it is moved, not replaced.
     */
    Optional<Marker> selectedMarker = Optional.absent();
    private Optional<GoogleMap> googleMap = Optional.absent();
    static final MarkerPositionMapper positionMapper = new MarkerPositionMapper();

    private void placeMarker(GoogleMap googleMap, LatLng location) {
        // An existing marker is moved to the location through the updater, with the location bound
        // as its second argument. The creator call, on this map and location, is the fallback when
        // no marker exists yet. Either way the result becomes the selected marker.
        selectedMarker = Optional.of((Marker) selectedMarker.transform(FunctionCombinators.bindSecond(markerPositionUpdater, location)).or((FunctionCombinators.called(markerCreator, googleMap, location))));

        ViewUtils.setVisibleOrGone(cardView, selectedMarker.isPresent());
    }

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        googleMap = Optional.of(map);
        // The map's own button is hidden because the menu item action_my_location does the same
        // job.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);

        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // Location fixes move the marker and camera only while following is on.
                if (autoFollow) {
                    LatLng newPosition = toLatLng(location);

                    placeMarker(map, newPosition);

                    map.animateCamera(CameraUpdateFactory.newLatLng(newPosition));
                }

            }

        });
        // Gestures are set up before the listeners are bound to the map.
        map.getUiSettings().setAllGesturesEnabled(true);

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng location) {
                    // Tapping a point ends following, so later fixes do not pull the marker away.
                    autoFollow = false;
                    placeMarker(map, location);
                    map.animateCamera(CameraUpdateFactory.newLatLng(location));
                }
            });

            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener(){

                @Override
                public void onMarkerDragStart(Marker marker) {
                    autoFollow = false;
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    (new Object[1])[0] = marker;
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // The dragged marker becomes the selection, and the card is shown for it.
                    selectedMarker = Optional.fromNullable(marker);
                    ViewUtils.setVisibleOrGone(cardView, selectedMarker.isPresent());

                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
            });

        // Last known location among the enabled providers
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Takes the last-known location of each enabled provider, drops the empty ones, and keeps
        // the best by LOCATION_QUALITY. The result is absent when no provider has a fix.
        Optional gps = Optional.fromNullable(CollectionUtils2.max(FluentIterable.from(locationManager.getProviders(true))
                .transform(new LocationProviders.LastKnownLocation(locationManager)).filter(OptionalUtils.isPresentPredicate)
                .transform(OptionalUtils.<Location>optionalValueFunction()), LocationProviders.LOCATION_QUALITY));

        // The first fix is used only if no marker exists yet, so a marker the user has already
        // placed is kept.
        if (gps.isPresent() && !selectedMarker.isPresent()) {
            autoFollow = true;

            Location position = (Location) gps.get();
            LatLng currentPos = toLatLng(position);
            placeMarker(map, currentPos);
            // The first placement moves the camera without animation.
            map.moveCamera(CameraUpdateFactory.newLatLng(currentPos));
        }

        // The map now exists, so the menu is rebuilt to show the my-location item.
        invalidateOptionsMenu();
    }

    /**
     * Does nothing until the map is ready and it has a location. Otherwise it turns following back
     * on and moves the marker there.
     */
    protected final void moveToCurrentLocation() {
        if (googleMap.isPresent()) {
            GoogleMap map = googleMap.get();

            Location location = map.getMyLocation();

            if (location != null) {
                autoFollow = true;

                LatLng currentCoord = toLatLng(location);

                placeMarker(map, currentCoord);
                map.animateCamera(CameraUpdateFactory.newLatLng(currentCoord));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports a cancelled result.
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isCreated = super.onCreateOptionsMenu(menu);

        // The item has to be in the menu already, so the subclass inflates the menu before calling
        // this method.
        menu.findItem(R.id.action_my_location).setVisible(googleMap.isPresent());

        return isCreated;
    }

    /**
     * Arguments come in this order: the map, then the position. The new marker is draggable.
     */
    static final class MarkerCreator implements BinaryFunction {
        @Override
        public Object apply2(Object map, Object location) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position((LatLng) location);
            markerOptions.draggable(true);
            return ((GoogleMap)map).addMarker(markerOptions);
        }
    }

    static final class MarkerPositionUpdater implements BinaryFunction {
        /**
         * Mutates the marker and returns that same marker, so placeMarker keeps the same
         * selection.
         */
        private static Marker setMarkerPosition(Marker marker, LatLng position) {
                marker.setPosition(position);
                return marker;
        }

        @Override
        public Object apply2(Object marker, Object position) {
            return setMarkerPosition((Marker) marker, (LatLng) position);
        }
    }

    /**
     * Gives the marker's LatLng. The action button uses it to build the result.
     */
    static final class  MarkerPositionMapper implements Function {
        @Override
        public Object apply(Object input) {
            return ((Marker) input).getPosition();
        }
    }
}
