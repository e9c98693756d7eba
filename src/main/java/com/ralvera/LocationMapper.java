package com.ralvera;

import com.google.common.base.Function;
import com.google.android.gms.maps.model.LatLng;

import javax.annotation.Nonnull;

public final class LocationMapper {

	public static final Function<LatLng, GeoLocation2>
	fromLatLng = new Function<LatLng, GeoLocation2>() {
		@Override
		public final GeoLocation2 apply(@Nonnull LatLng input) {
			return GeoLocation2.builder().lat(input.latitude).lon(input.longitude).build();
		}
	};

	/**
	 * The location message of a picked place: its position, with the name as description and the
	 * address as text when the place has them (a bare map point keeps only the coordinates).
	 */
	public static GeoLocation2 buildLocation(PickedPlace place) {
		LatLng location = place.latLng;
		return GeoLocation2.builder()
				.lat(location.latitude)
				.lon(location.longitude)
				.description(place.name.orNull())
				.text(place.address.orNull())
				.build();
	}

}
