package com.ralvera;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.ralvera.android.ui.chat.LocationSelectorActivity;
import com.ralvera.android.ui.chat.LocationSelectorActivity_;

import javax.annotation.Nullable;

/**
 * Picking a place to send in a chat: the app's map screen (LocationSelectorActivity) is started
 * for a result, which is the picked map point.
 */
public final class PlacePickerHelper {
    private PlacePickerHelper() {
    }

    /** The picked place of the map screen's result; null when it has none. */
    @Nullable
    public static PickedPlace getPlace(final Intent data, final Context context) {
        final LatLng point = data == null ? null
                : (LatLng) data.getParcelableExtra(LocationSelectorActivity.resultExtra);
        return point == null ? null : PickedPlace.ofPoint(point);
    }

    /** The intent that opens the map screen to pick a place. */
    public static final class IntentBuilder {
        public Intent build(final Context context) {
            return new Intent(context, LocationSelectorActivity_.class);
        }
    }
}
