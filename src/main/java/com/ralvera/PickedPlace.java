package com.ralvera;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;

/**
 * A place the user picked on the map to send: its position, and its name and address when the
 * picker knows them (a bare map point has neither).
 */
public final class PickedPlace {
    public final LatLng latLng;
    public final Optional<String> name;
    public final Optional<String> address;

    public PickedPlace(final LatLng latLng, final Optional<String> name, final Optional<String> address) {
        this.latLng = Preconditions.checkNotNull(latLng);
        this.name = Preconditions.checkNotNull(name);
        this.address = Preconditions.checkNotNull(address);
    }

    public static PickedPlace ofPoint(final LatLng latLng) {
        return new PickedPlace(latLng, Optional.<String>absent(), Optional.<String>absent());
    }

    @Override
    public String toString() {
        return "PickedPlace(" + latLng + ", " + name.orNull() + ", " + address.orNull() + ")";
    }
}
