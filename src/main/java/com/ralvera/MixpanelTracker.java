/*
 * Records analytics events by turning each AnalyticsEvent into a TrackedEvent and passing it to
 * EventTracker. configureTracking must run first to fill the shared super-property map with device
 * and locale details; onEvent copies those into every event before the event's own properties.
 * notifyListeners delivers an event to a weakly held object only if it is still alive and is an
 * AnalyticsListener.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.common.collect.ImmutableMap;
import com.ralvera.android.app.WiperApplication;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MixpanelTracker implements AnalyticsListener {
    public static final Logger LOG = LoggerFactory.getLogger("MixPanel");

    /**
     * Starts empty, so events logged before configureTracking carry no super properties; it is
     * replaced as a whole map, never edited in place.
     */
    private static ImmutableMap<String, String> superProperties = ImmutableMap.of();

    public static void noOp() { }

    /**
     * The movie feed went to the background; the feed's previews stop with it.
     */
    public static void feedPaused() {
        LOG.debug("movie feed paused");
    }

    @SuppressWarnings("ConstantConditions")
    public static void ignoreContext(Context context) {
        (new Object[1])[0] = context;
    }

    public static void configureTracking(WiperApplication application) {

        // screenLayout masked with SCREENLAYOUT_SIZE_MASK gives the size class; LARGE or XLARGE
        // counts as a tablet, and smaller classes report a phone.
        final boolean isTablet = (application.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        final boolean isExtraTablet = (application.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        UserInfo userInfo = application.getConfig();
        // The language entry is the locale's display name in US English, so en_US gives "English
        // (United States)".
        ImmutableMap<String, String> tmpProperties = ImmutableMap.<String, String>builder()
                .put("application", "Android")
                .put("device_family", (isTablet || isExtraTablet) ? "Android tablet" : "Android phone")
                .put("device", Build.MODEL)
                .put("application_name", userInfo.appName + " v " + userInfo.versionName)
                .put("Language", application.getResources().getConfiguration().locale.getDisplayName(Locale.US))
                .put("Sim country", application.simCountrySupplier.get().transform(new Function<String, String>() {
                    @Override
                    public String apply(@Nonnull String input) {
                        // Uppercases the sim country code and asks Locale for its US English
                        // display name, so "de" becomes "DE" and then "Germany"; an absent code
                        // yields "No sim".
                        String code = input.toUpperCase(Locale.US);
                        return new Locale("", code).getDisplayCountry(Locale.US);
                    }
                }).or("No sim"))
                .build();


        // Assigned only after the builder succeeds, so a failure above leaves the previous map in
        // place.
        superProperties = tmpProperties;
        LOG.debug("Tracking Support configured!");
    }

    public static <T> void notifyListeners(final WeakReference<T> ref, final AnalyticsEvent event) {
        // The weak reference becomes an Optional kept only when the referent is an
        // AnalyticsListener; asSet has at most one element, so a cleared reference or another type
        // means no call.
        for (final AnalyticsListener listener : OptionalUtils.keepType(OptionalUtils.fromReference(ref), AnalyticsListener.class).asSet()) {
            listener.onEvent(event);
        }
    }

    @Override
    public void onEvent(final AnalyticsEvent event) {
        TrackedEvent jsonObject = new TrackedEvent(event.name);
        for (Map.Entry<String, String> entry : superProperties.entrySet()) {
            jsonObject.putAttribute(entry.getKey(), entry.getValue());
        }
        // Only Number and String values are recorded; a null value or any other type, an enum for
        // example, is logged as an error and dropped while the rest of the event is still logged.
        for (EventProperty<?> property : event.properties) {
            String name = property.getName();
            Object value = property.getValue();
            if (value instanceof Number) {
                jsonObject.putAttribute(name, (Number)value);
            } else if (value instanceof String) {
                jsonObject.putAttribute(name, (String)value);
            } else if (value == null) {
                LOG.error("Property {} don't have value!", name);
            } else {
                LOG.error("Don't know how to handle property {} of type {}", name, value.getClass());
            }
        }
        EventTracker.getInstance().log(jsonObject);
    }
}
