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
  public static final int playServicesVersion = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
  private static final PlayServicesUtil INSTANCE = new PlayServicesUtil();
  
  PlayServicesUtil() {}
  
  public static int getAvailability(Context paramContext)
  {
    int i = GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramContext);
    // While Play services may be updating, 18 (SERVICE_UPDATING) is returned in place of the real
    // availability code.
    if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(paramContext, i)) {
      return 18;
    }
    return i;
  }
  
  public static Dialog getErrorDialog(Activity paramActivity, int paramInt)
  {
    // 9000 is the request code the error dialog's resolution flow returns with.
    return GooglePlayServicesUtil.getErrorDialog(paramInt, paramActivity, 9000);
  }
  
  public static PlayServicesUtil getInstance()
  {
    return INSTANCE;
  }
  
  public static boolean isUserRecoverable(int paramInt)
  {
    return GooglePlayServicesUtil.isUserRecoverableError(paramInt);
  }
  
  public static boolean isPlayServicesPossiblyUpdating(Context paramContext, int paramInt)
  {
    return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(paramContext, paramInt);
  }
  
  public static Intent getResolutionIntent(int paramInt)
  {
    return GoogleApiAvailability.getInstance().getErrorResolutionIntent(paramInt);
  }
  
  public static void ensureAvailable(Context paramContext)
    throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
  {
    // Throws when Play Services is missing or needs user action to repair.
    GooglePlayServicesUtilLight.ensurePlayServicesAvailable(paramContext, playServicesVersion);
  }
  
  public static String getErrorString(int paramInt)
  {
    return GooglePlayServicesUtil.getErrorString(paramInt);
  }
  
  public static void showErrorNotification(Context paramContext)
  {
    GooglePlayServicesUtil.showErrorNotification(GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramContext), paramContext);
  }
}
