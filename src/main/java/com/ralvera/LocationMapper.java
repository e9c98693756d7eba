package com.ralvera;

import com.google.common.base.Function;
import com.google.android.gms.maps.model.LatLng;

import javax.annotation.Nonnull;

public final class LocationMapper {

	public static final Function<LatLng, Geolocation>
	fromLatLng = new Function<LatLng, Geolocation>() {
		@Override
		public final Geolocation apply(@Nonnull LatLng input) {
			Geolocation.Builder builder = Geolocation.builder();
			builder.lat = input.latitude;
			builder.lon = input.longitude;
			return builder.build();
		}
	};

	public static Geolocation buildLocation(MapPlace place) {
		LatLng location = place.getLatLng();
		Geolocation result;
		// Places carrying type 1029 keep only coordinates; all others also store name and address.
		if (place.getTypes().contains(Integer.valueOf(1029))) {
			Geolocation.Builder builder = Geolocation.builder();
			builder.lat = location.latitude;
			builder.lon = location.longitude;
			result = builder.build();
		} else {
			Geolocation.Builder builder = Geolocation.builder();
			builder.lat = location.latitude;
			builder.lon = location.longitude;
			// Name and address are assumed non-null here; toString on a null value throws.
			builder.description = place.getName().toString();
			final String text = place.getAddress().toString();
			builder.text = text;
			result = builder.build();
		}

		return result;
	}

}
