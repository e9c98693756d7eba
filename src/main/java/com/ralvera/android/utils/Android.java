/*
 * Static helpers over the Android platform, with no state of their own. They build resource URIs,
 * start activities with request codes, read the ringer mode and screen density, and set visibility
 * while tolerating null views. They also show error dialogs, collect account e-mail addresses,
 * format how long ago an event was, and check connectivity.
 */
package com.ralvera.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.Timestamp;
import com.ralvera.android.ui.UIConstants;
import com.ralvera.utils.CallableSupplier;
import com.ralvera.utils.CodeStyle;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("MagicConstant")
public final class Android {

    private static final Logger log = LoggerFactory.getLogger(Android.class);
    /**
     * The baseline density in dpi: getDPIAspect returns 1.0 at 160 dpi and 2.0 at 320 dpi.
     */
    private static final float MDPI_VALUE = 160.0f;

    private Android() {
        CodeStyle.stub();
    }


    public static Uri resourceUri(Context context, int resourceID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceID);
    }

    public static void addContact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Starts the activity with the fixed request code CREATE_CONTACT. An
        // ActivityNotFoundException is not caught here.
        activity.startActivityForResult(intent, UIConstants.CREATE_CONTACT);
    }

    /**
     * Each call to the returned supplier opens a new stream, and whoever calls it must close that
     * stream.
     */
    public static CallableSupplier<InputStream> getContentStreamSupplier(final Context context, final Uri contentUri) {
        return new CallableSupplier<InputStream>() {
            @Override
            public InputStream call() throws FileNotFoundException {
                return context.getContentResolver().openInputStream(contentUri);
            }
        };
    }

    public static int apiLevel()  {
        return Build.VERSION.SDK_INT;
    }

    public static void assertUIThread() {
        // Throws AssertionError, an Error rather than an exception, so ordinary catch (Exception)
        // blocks do not handle it.
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            throw new AssertionError("Current thread is not UI thread");
    }

    public static boolean isSoundEnabled(Context context) {
        return isSoundEnabled((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    public static boolean isVibrationEnabled(Context context) {
        return isVibrationEnabled((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    public static boolean isSoundEnabled(AudioManager audioManager) {
        // Only the normal ringer mode counts as sound on. In vibrate mode this returns false while
        // isVibrationEnabled returns true.
        return AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode();
    }

    public static boolean isVibrationEnabled(AudioManager audioManager) {
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    public static int getDPI(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    public static float getDPIAspect(Activity activity) {
        // Float division: a 240 dpi screen gives 1.5.
        return getDPI(activity) / MDPI_VALUE;
    }

    public static void stub(Context context) {
        stub(context, "STUB!");
    }

    public static void stub(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A null view is ignored and null is returned. A hidden view becomes GONE and takes no layout
     * space, unlike setViewInvisible, which keeps the space.
     */
    public static View setViewVisible(View container, boolean visible) {
        if (container != null)
            container.setVisibility(visible ? View.VISIBLE : View.GONE);

        return container;
    }

    public static View setViewInvisible(View container, boolean invisible) {
        if (container != null)
            container.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);

        return container;
    }

    public static View setViewEnabled(View container, boolean enabled) {
        if (container != null)
            container.setEnabled(enabled);

        return container;
    }

    public static boolean isViewVisible(View container) {
        // A null view counts as not visible, as do INVISIBLE and GONE.
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public static void showExceptionDialog(Context context, Throwable ex) {
        showExceptionDialog(context, WiperApplication.getInstance().getBuildInfo().isDebugable(), ex);
    }

    /**
     * Always logs the throwable. The raw message is shown only in debug mode and only when it is
     * not blank; otherwise the generic internal error text is shown.
     */
    public static void showExceptionDialog(Context context, boolean debug, Throwable ex) {
        log.error("Got exception: ", ex);
        String message = ex.getMessage();
        if (debug && StringUtils.isNotBlank(message))
            showErrorDialog(context, message);
        else
            showErrorDialog(context, context.getString(R.string.internal_server_error));
    }

    public static void showErrorDialog(Context context, CharSequence message) {
        log.error("Error: {}", message);
        // BadTokenException means the context's window is no longer valid; it is logged and the
        // dialog is dropped.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (WindowManager.BadTokenException ex) {
            log.debug("Dead context reference, got exception", ex);
        }
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent.
     */
    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            log.warn("Activity not found", ex);
            return false;
        }
    }

    /**
     * Same as the Activity version, but the result goes back to the fragment.
     */
    public static boolean startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            log.warn("Activity not found", ex);
            return false;
        }
    }

    public static List<String> getEmailsFromAccounts(Context context) {
        // The set drops duplicate addresses shared by several accounts, so the order of the
        // returned list is not defined. Only account names that match the e-mail pattern are kept.
        Set<String> emailSet = Sets.newHashSet();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches())
                emailSet.add(account.name);
        }
        return Lists.newArrayList(emailSet);
    }

    public static boolean isLandscape(Context context) {
        int physicalOrientation = context.getResources().getConfiguration().orientation;
        return  Configuration.ORIENTATION_LANDSCAPE == physicalOrientation;
    }

    public static CharSequence elapsedSinceLastEvent(Context context, Timestamp lastEventAt) {
        final long timestamp = lastEventAt.millis;
        // Whole minutes only: an event 59 seconds ago gives 0 and shows the just-now text, and so
        // does a timestamp in the future, which gives a negative count.
        final Minutes minutes = Minutes.minutesBetween(new DateTime(timestamp), Instant.now());
        return minutes.isGreaterThan(Minutes.ZERO) ? DateUtils.getRelativeTimeSpanString(timestamp) : context.getString(R.string.just_now);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        // test for connection
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
