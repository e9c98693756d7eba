/*
 * Every method is static and passes straight through to the Play services library, and
 * getAvailability is the one that changes a result. The object from getInstance carries no state.
 */
package com.ralvera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

/**
 * Thin static front for Google Play services' availability checks (GooglePlayServicesUtil and
 * GoogleApiAvailability).
 */
public final class PlayServicesUtil
{
  /**
   * The Play services version the app was built against; ensureAvailable passes it as the version
   * to check for.
   */
  public static final int playServicesVersion = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
  private static final PlayServicesUtil INSTANCE = new PlayServicesUtil();
  
  PlayServicesUtil() {}
  
  public static int getAvailability(Context context)
  {
    int i = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    // While Play services may be updating, 18 (SERVICE_UPDATING) is returned in place of the real
    // availability code.
    if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, i)) {
      return 18;
    }
    return i;
  }
  
  public static Dialog getErrorDialog(Activity activity, int errorCode)
  {
    // 9000 is passed as the request code that the activity gets back once the dialog's resolution
    // finishes.
    return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 9000);
  }
  
  public static PlayServicesUtil getInstance()
  {
    return INSTANCE;
  }
  
  public static boolean isUserRecoverable(int errorCode)
  {
    return GooglePlayServicesUtil.isUserRecoverableError(errorCode);
  }
  
  public static boolean isPlayServicesPossiblyUpdating(Context context, int errorCode)
  {
    return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, errorCode);
  }
  
  public static Intent getResolutionIntent(int errorCode)
  {
    return GoogleApiAvailability.getInstance().getErrorResolutionIntent(errorCode);
  }
  
  public static void ensureAvailable(Context context)
    throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
  {
    // Returns normally when services are usable; otherwise it throws one of the two declared
    // exceptions, the repairable one when the user can fix the problem.
    GooglePlayServicesUtilLight.ensurePlayServicesAvailable(context, playServicesVersion);
  }
  
  public static String getErrorString(int errorCode)
  {
    return GooglePlayServicesUtil.getErrorString(errorCode);
  }
  
  public static void showErrorNotification(Context context)
  {
    // Availability is queried anew here, so the notification reflects the state at the time of the
    // call, and the SERVICE_UPDATING substitution of getAvailability is not applied.
    GooglePlayServicesUtil.showErrorNotification(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context), context);
  }
}
