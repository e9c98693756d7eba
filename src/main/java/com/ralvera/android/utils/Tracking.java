/*
 * Static helpers that start tracking SDKs. activateFacebook reports app activation with the app id
 * from resources. getMobileAppTracker initialises the MobileAppTracker singleton with the app id
 * and key from resources, sets referral sources and the existing-user flag, then looks up the
 * Google advertising id on the application's background executor, so the tracker is returned
 * before that id is set. The existing-user flag comes from a shared preference that the first
 * check sets.
 */
package com.ralvera.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.CodeStyle;
import com.mobileapptracker.MobileAppTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for different tracking frameworks integration and tracking operations
 */
public final class Tracking {

    private static final String MOBILE_APP_TRACKER_USER = "MAT_USER";
    private static final Logger log = LoggerFactory.getLogger(Tracking.class);

    private Tracking() {
        CodeStyle.noop();
    }

    public static void activateFacebook(Context context) {
        AppEventsLogger.activateApp(context, context.getResources().getString(R.string.facebook_app_id));
    }

    public static MobileAppTracker getMobileAppTracker(final Activity activity) {
        MobileAppTracker.init(activity.getApplicationContext(),
                activity.getResources().getString(R.string.mat_app_id),
                activity.getResources().getString(R.string.mat_app_key));

        final MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setReferralSources(activity);
        mobileAppTracker.setExistingUser(isMobileAppTrackerUser(activity));

        // The advertising id lookup blocks, so it runs on the background executor rather than the
        // calling thread.
        WiperApplication.getInstance().getBackgroundTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                    mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        });

        return mobileAppTracker;
    }

    private static boolean isMobileAppTrackerUser(Activity activity) {
        // The preferences file is named after the package plus ".wipe"; mode 0 keeps it private to
        // the app.
        SharedPreferences preferences = activity.getSharedPreferences(WiperApplication.getInstance().getBuildInfo().getPackageName() + ".wipe", 0);
        boolean isUser = preferences.getBoolean(MOBILE_APP_TRACKER_USER, false);
        // The first call ever returns false and stores true, so every later call, across launches,
        // returns true.
        if (!isUser) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(MOBILE_APP_TRACKER_USER, true);
            editor.commit();
        }
        return isUser;
    }

}
