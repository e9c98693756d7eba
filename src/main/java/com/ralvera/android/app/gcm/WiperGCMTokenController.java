/*
 * Supplies a GCM registration token. getToken returns the token stored in a package-specific
 * ".gcm" SharedPreferences file only if it was saved under the current app version code. Otherwise
 * it registers on the application's background executor and saves the result with the current
 * version code, so a version change forces re-registration. Play Services availability is checked
 * once in the constructor and reused for registration and for the error dialog. The
 * GoogleCloudMessaging instance is created lazily and held behind a synchronized supplier.
 */
package com.ralvera.android.app.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.SupplierWithContext;
import com.ralvera.client.push.TokenController;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperGCMTokenController implements TokenController {

    private static final Logger log = LoggerFactory.getLogger(WiperGCMTokenController.class);

    /**
     * Request code passed to the Play Services error dialog, so the parent activity can recognise
     * the resolution result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_REGISTRATION_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION_CODE = "app_version";
    private static final String SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    private static final String APPLICATION_ID = "YOUR_GCM_SENDER_ID";

    private final Supplier<GoogleCloudMessaging> gcmService;
    private final Context context;
    private final BuildInfo buildInfo;
    /**
     * Fixed at construction. A later change in Play Services state is seen only by a new
     * controller.
     */
    private final int playServicesAvailabilityCheckResult;
    private final GCMRegistrar registrar = new GCMRegistrar();


    public WiperGCMTokenController(Context context, BuildInfo buildInfo) {
        this.context = Validate.notNull(context);
        this.buildInfo = buildInfo;

        playServicesAvailabilityCheckResult = isGooglePlayServicesAvailable(context);
        // synchronizedSupplier serialises get(), so concurrent registrations do not race on
        // GCMSupplier's unguarded field.
        gcmService = Suppliers.synchronizedSupplier(new GCMSupplier(context));
    }


    public boolean isGooglePlayServicesAvailable() {
        return playServicesAvailabilityCheckResult == ConnectionResult.SUCCESS;
    }

    public void showPlayAvailabilityErrorDialog(Activity parent) {
        Dialog errorDialog = GooglePlayServicesUtil
                .getErrorDialog(playServicesAvailabilityCheckResult, parent, PLAY_SERVICES_RESOLUTION_REQUEST);
        errorDialog.show();
    }

    @Override
    public ListenableFuture<String> getToken() {
        ListenableFuture<String> result;
        String token = getStoredToken();

        // Empty or whitespace-only values count as no token.
        if (StringUtils.isNotBlank(token)) {
            log.debug("We have stored token");
            result = Futures.immediateFuture(token);
        } else {
            log.debug("Requesting new GCM token");

            ListenableFuture<String> future = registerDeviceInGCM();
            // The token is stored only after registration completes. If register throws, the
            // returned future fails and nothing is stored. If the registrar returns "", then "" is
            // saved; getStoredToken later returns that blank value, so the next getToken registers
            // again.
            result = Futures.transform(future, new Function<String, String>() {
                @Override
                public String apply(String token) {
                    storeRegistrationID(token);
                    return token;
                }
            }
            );
        }

        return result;
    }

    @Override
    public String getStoredToken() {
        String registrationID = "";

        SharedPreferences preferences = getGCMPreferences();
        // Integer.MIN_VALUE is the default when nothing was stored, so a real version code never
        // matches it. For example, a stored 41 with build 42 returns "".
        int registeredAppVersionCode = preferences.getInt(PROPERTY_APP_VERSION_CODE, Integer.MIN_VALUE);

        if (buildInfo.getVersionCode() == registeredAppVersionCode) {
            registrationID = preferences.getString(PROPERTY_REGISTRATION_ID, "");
        } else {
            log.debug("Application version changed - reporting no stored GCM ID to refresh one");
        }

        return registrationID;
    }


    private int isGooglePlayServicesAvailable(Context context) {
        int availability;

        try {
            // May throw on devices without a proper Play Services setup
            availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        } catch (IllegalStateException ex) {
            log.warn("GooglePlayServicesUtil.isGooglePlayServicesAvailable throwed exception: ", ex);
            availability = ConnectionResult.SERVICE_MISSING;
        }

        return availability;
    }

    private void storeRegistrationID(String registrationID) {
        SharedPreferences preferences = getGCMPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The version code is stored with the ID so that getStoredToken can discard IDs saved by
        // another app version.
        editor.putInt(PROPERTY_APP_VERSION_CODE, buildInfo.getVersionCode());
        editor.putString(PROPERTY_REGISTRATION_ID, registrationID);
        editor.apply();
    }

    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences(buildInfo.getPackageName() + ".gcm", Context.MODE_PRIVATE);
    }

    private ListenableFuture<String> registerDeviceInGCM() {
        // gcm.register blocks on network I/O, so it runs on the background executor rather than on
        // the caller's thread.
        return WiperApplication.getInstance().getBackgroundTaskExecutor().submit(registrar);
    }

    private class GCMRegistrar implements Callable<String> {

        @Override
        public String call() throws IOException {
            GoogleCloudMessaging gcm = gcmService.get();
            String regID = "";

            // Returns "" when there is no GCM instance or Play Services is unavailable. An
            // IOException from register propagates and fails the future.
            if (gcm != null) {
                if (isGooglePlayServicesAvailable()) {
                    regID = gcm.register(APPLICATION_ID);
                }
            }

            return regID;
        }

    }

    /**
     * Creates the instance eagerly in the constructor, and if that result was null, retries
     * creation on each get() until one is obtained.
     */
    private static class GCMSupplier extends SupplierWithContext<GoogleCloudMessaging> {

        private GoogleCloudMessaging gcm;


        public GCMSupplier(Context context) {
            super(context);
            this.gcm = create();
        }


        @Override
        public GoogleCloudMessaging get() {
            if (gcm == null) {
                gcm = create();
            }

            return gcm;
        }


        private GoogleCloudMessaging create() {
            return GoogleCloudMessaging.getInstance(getContext());
        }

    }

}
