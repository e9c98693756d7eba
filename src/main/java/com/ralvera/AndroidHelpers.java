/*
 * Static helpers built on Android framework services: error dialogs, orientation locking,
 * media-store registration, screen, storage and memory figures, email checks, resource lookup and
 * a main-thread check. Most methods are independent one-shot calls on a Context or Activity the
 * caller passes in. A few reach the global WiperApplication instance instead, for a fallback
 * context, the debug setting or resources. applyOrientation backs both orientation methods.
 * insertMediaRecord finishes addToMediaStore once the content values hold the date and MIME type.
 */
package com.ralvera;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.ContentType;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public final class AndroidHelpers {

    private static final Logger log = LoggerFactory.getLogger(AndroidHelpers.class);

    /**
     * Throws so the class cannot be instantiated, even reflectively; every member is static.
     */
    private AndroidHelpers() {
        throw Exceptions.unsupported("STUB!");
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void unlockOrientation(Activity activity) {
        applyOrientation(activity, false);
    }

    public static void lockOrientation(Activity activity) {
        applyOrientation(activity, true);
    }

    public static void showError(Context context, int errorMessageResource) {
        showError(context, context.getString(errorMessageResource));
    }

    /**
     * Uses the foreground entry of the application's activity stack when it is a Context, and the
     * application object otherwise, so callers need no Context of their own.
     */
    public static void showError(int errorMessageResource) {
        Context context = OptionalUtils.keepType(
                WiperApplication.getInstance().activityStack.foreground, Context.class)
                .or(WiperApplication.getInstance());
        showError(context, context.getString(errorMessageResource));
    }

    public static void showError(Context context, CharSequence error) {

        log.error("Error: {}", error);

        // A Context whose window is gone, such as a finished Activity, makes show() throw
        // BadTokenException. The exception is logged at debug level and swallowed, so no dialog
        // appears but the caller keeps running; the error text itself was already logged above.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (WindowManager.BadTokenException e) {
            log.debug("Dead context reference, got exception", e);
        }
    }

    public static void showException(Context context, Throwable e) {
        boolean debugMode = WiperApplication.getInstance().getConfig().debugMode;
        log.error("Got exception: ", e);

        String message = e.getMessage();
        // The raw exception message is shown only when debugMode is on and the message is
        // non-empty. In every other case the user sees the generic internal_server_error text.
        if (debugMode && StringUtils2.isNotEmpty(message)) {
            showError(context, message);
        } else {
            showError(context, context.getString(R.string.internal_server_error));
        }
    }

    public static List<String> getAccountEmails(Context context) {
        // A Set drops duplicate account names, for example the same address registered under two
        // account types, so the returned list has no defined order.
        Set<String> emails = new HashSet<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account account: AccountManager.get(context).getAccounts()) {
            // Only names matching the platform email pattern are kept; accounts named any other
            // way are skipped.
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }

        return Lists.newArrayList(emails);
    }

    public static ImmutableList<MenuItem> getVisibleItems(Menu menu) {
        int size = menu.size();
        ImmutableList.Builder<MenuItem> builder = ImmutableList.builder();
        // Walks the menu's top-level items only; items inside submenus are not visited.
        for (int i = 0; i < size; i++) {
            if (menu.getItem(i).isVisible()) {
                builder.add(menu.getItem(i));
            }
        }
        return builder.build();
    }

    public static void restartActivity(Activity activity) {
        // finish() comes first so the old instance leaves the back stack. The new instance is
        // launched with the same Intent, so it gets the same action and extras.
        activity.finish();
        activity.startActivity(activity.getIntent());
    }

    public static ProgressWheel setSpinning(ProgressWheel wheel, boolean spinning) {
        // A null wheel is accepted and returned as null, so callers can pass a view that may not
        // exist.
        if (wheel != null) {
            if (spinning) {
                wheel.spin();
            } else {
                // stops the spin and resets the progress to zero
                wheel.stopSpinning();
            }
        }
        return wheel;
    }

    /**
     * Returns false instead of throwing when no Activity handles the Intent. The three overloads
     * differ only in which object starts the activity, and so which object receives the result
     * callback.
     */
    public static boolean startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        boolean started = false;
        try {
            activity.startActivityForResult(intent, requestCode);
            started = true;
        } catch (ActivityNotFoundException e) {
            log.warn("Activity not found", e);
        }
        return started;
    }

    /** The same for the platform fragments of the legacy screens. */
    public static boolean startActivityForResultSafely(android.app.Fragment fragment, Intent intent, int requestCode) {
        boolean started = false;
        try {
            fragment.startActivityForResult(intent, requestCode);
            started = true;
        } catch (ActivityNotFoundException e) {
            log.warn("Activity not found", e);
        }
        return started;
    }

    public static boolean startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        boolean started = false;
        try {
            fragment.startActivityForResult(intent, requestCode);
            started = true;
        } catch (ActivityNotFoundException e) {
            log.warn("Activity not found", e);
        }
        return started;
    }

    public static long getTotalSpaceMb(File file) {
        StatFs stat = new StatFs(file.getPath());
        // The long cast keeps the product from overflowing int. Example: 4096-byte blocks ×
        // 1048576 blocks = 4294967296 bytes, divided by 1048576 (1024 × 1024) gives 4096 MB.
        return (stat.getBlockSize() * (long) stat.getBlockCount()) / 1048576;
    }

    public static boolean hasVibratePermission(Context context) {
        // Checks the manifest grant for this package rather than asking the user; the result is a
        // plain yes or no.
        return PackageManager.PERMISSION_GRANTED == context
                .getPackageManager()
                .checkPermission(Manifest.permission.VIBRATE, context.getPackageName());
    }

    /**
     * Locking pins the orientation matching the display's current rotation. Unlocking hands the
     * choice back to the system with SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private static void applyOrientation(Activity activity, boolean lockOrientation) {
        if (lockOrientation) {
            // Stop the screen orientation from changing

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = activity.getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            Display display = windowManager.getDefaultDisplay();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Measured from the current display metrics. Example: 1920×1080 at ROTATION_90 gives
            // LANDSCAPE, while 1080×1920 at ROTATION_90 gives REVERSE_PORTRAIT.
            boolean deviceWideByDefault = width >= height;
            int orientation;
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    orientation = deviceWideByDefault
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_0:
                    orientation = deviceWideByDefault
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = deviceWideByDefault
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = deviceWideByDefault
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    // An unrecognised rotation value leaves the orientation unlocked.
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
            activity.setRequestedOrientation(orientation);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static boolean addToMediaStore(Context context, String fileFullPath, String contentType) {
        boolean updated;
        final ContentValues image = new ContentValues();

        // Only IMAGE and VIDEO results of ContentType.detect are registered. Any other result is
        // logged and returns false without touching the store.
        ContentType type = ContentType.detect(contentType);
        switch (type) {
            case IMAGE:
                // DATE_ADDED is stored in seconds, hence the division of the millisecond clock by
                // 1000.
                image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                image.put(MediaStore.Images.ImageColumns.MIME_TYPE, contentType);
                updated = insertMediaRecord(context, fileFullPath, type, image);
                break;
            case VIDEO:
                image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                image.put(MediaStore.Images.ImageColumns.MIME_TYPE, contentType);
                updated = insertMediaRecord(context, fileFullPath, type, image);
                break;
            default:
                log.error("Cannot add file {} to the MediaStore. ContentType is inappropriate: {}", fileFullPath, contentType);
                updated = false;
        }

        return updated;
    }

    /**
     * Adds the file path, picks the external or internal table for the media kind and inserts.
     * Returns true once insert returns without throwing. A RuntimeException from the resolver is
     * logged and yields false.
     */
    private static boolean insertMediaRecord(Context context, String fileFullPath, ContentType type, ContentValues image) {
        boolean updated = false;
        try {
            image.put(MediaStore.Images.ImageColumns.DATA, fileFullPath);
            File external = Environment.getExternalStorageDirectory();
            // A plain string-prefix test against the external storage root. A null root sends the
            // record to the internal table.
            boolean onExternalStorage = external != null && StringUtils2.startsWith(fileFullPath, external.getAbsolutePath());

            Uri uri = null;
            switch (type) {
                case IMAGE:
                    uri = onExternalStorage
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    break;
                case VIDEO:
                    uri = onExternalStorage
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                    break;
                default:
                    log.debug("Unknown attachment type");
            }
            if (uri != null) {
                context.getContentResolver().insert(uri, image);
                updated = true;
            }
        } catch (RuntimeException e) {
            log.error("Can't write to media storage {}", GeneralUtils.describeThrowable(e));
        }
        return updated;
    }

    public static boolean isLandscape(final Activity activity) {
        return Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation;
    }

    /**
     * Non-Activity contexts, such as the application, are never reported as landscape.
     */
    public static boolean isLandscapeActivity(Context context) {
        return context instanceof Activity && isLandscape((Activity) context);
    }

    public static boolean isNormalRingerMode(AudioManager audioManager) {
        return AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode();
    }

    public static boolean isNotSilent(AudioManager audioManager) {
        // Vibrate mode counts as not silent here, whereas isNormalRingerMode accepts only
        // RINGER_MODE_NORMAL.
        return AudioManager.RINGER_MODE_SILENT != audioManager.getRingerMode();
    }

    public static boolean isAudible(Context context) {
        return isNotSilent((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null and empty input return false before the pattern is used, which lets emailPredicate
        // accept null.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static int getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the manifest requests a large heap, the larger per-app memory class in megabytes is
        // returned; otherwise the standard one.
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        return largeHeap
                ? activityManager.getLargeMemoryClass()
                : activityManager.getMemoryClass();
    }

    public static final Function<Integer, String> resourceStringFunction = new Function<Integer, String>() {

        @Override public String apply(Integer resourceId) {
            // Resolves through the application's resources, so the caller needs no Context of its
            // own.
            return WiperApplication.getInstance().getResources().getString(resourceId);
        }
    };

    public static Size getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Size size;

        // The two branches read the default display through DisplayMetrics or Display.getSize.
        // Either way the Size holds width then height in pixels.
        if (VersionUtils.isModernApi()) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            size = Size.of(metrics.widthPixels, metrics.heightPixels);
        } else {
            Point displaySize = new Point();
            display.getSize(displaySize);
            size = Size.of(displaySize.x, displaySize.y);
        }

        return size;
    }

    public static final BinaryFunction<Integer, Iterable<?>, String> resourceFormatFunction =
            new BinaryFunction<Integer, Iterable<?>, String>() {

                @Override
                public String apply2(Integer resourceId, Iterable<?> object) {
                    // Each element of the iterable becomes one positional format argument, in
                    // iteration order. Example: a two-placeholder string with the list [3,
                    // "photos"] gets 3 and photos substituted.
                    Object[] arguments = CollectionUtils.arrayOfEach(object, Object.class);
                    return WiperApplication.getInstance().getResources().getString(resourceId, arguments);
                }
            };

    public static final Predicate<String> emailPredicate = new Predicate<String>() {

        @Override public boolean apply(@Nullable String string) {
            return AndroidHelpers.isValidEmail(string);
        }
    };

    public static EditText asPasswordField(EditText editText) {
        // Resets the typeface to Typeface.DEFAULT and masks characters, then returns the same
        // EditText for chaining.
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(new PasswordTransformationMethod());
        return editText;
    }

    public static Uri getResourceUri(Context context, int resourceId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId);
    }

    public static void assertOnUiThread() {
        // Unlike UiThreadAssertions, this throws on any non-main thread, whatever the debug
        // setting.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("Current thread is not UI thread");
        }
    }
}
