/*
 * Starts the platform camera app to take a photo or record a video, telling it to save the result
 * to a timestamped file in the shared Pictures or Movies directory. All four public capture
 * methods funnel into launch, which checks that some app handles the capture action, builds the
 * target path, remembers it in a static field and starts the activity for a result keyed by the
 * request's code. Once the caller's result callback fires, getLastCaptureUri gives the path the
 * capture app was asked to write to.
 */
package com.ralvera.android.utils.hw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.ralvera.AndroidHelpers;
import com.ralvera.Exceptions;
import com.ralvera.android.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils methods to get camera actions done
 */
public final class CameraUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CameraUtils.class);

    /**
     * Throws on any call, so the class is only used through its static methods.
     */
    private CameraUtils() {
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * Shared by every launch in the process and overwritten by each one; it stays null until the
     * first launch that finds a capture app, and holds only the most recently requested path.
     */
    private static Uri lastCaptureUri = null;

    public static Uri getLastCaptureUri() {
        return lastCaptureUri;
    }

    public static void takePhoto(final Activity context) {
        launch(context, null, CameraRequest.PHOTO);
    }

    public static void takePhoto(final Fragment fragment) {
        // The host activity supplies the package manager and error strings, while the fragment
        // itself is the one that receives the activity result.
        launch(fragment.getActivity(), fragment, CameraRequest.PHOTO);
    }

    private static void launch(final Activity context, final Fragment fragment,
            final CameraRequest request) {
        try {
            final Intent cameraIntent = new Intent(request.ACTION);
            // If no installed app handles the action, launch returns without starting anything or
            // showing an error, and lastCaptureUri keeps its previous value.
            if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
                File file = null;

                // Create the File where the photo should go
                try {
                    // keeps the IOException handler below valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    // Locale.US keeps the digits ASCII whatever the device locale; the stamp has
                    // one-second resolution, so two requests in the same second get the same path.
                    final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                            .format(new Date());
                    final String fileName = "Wiper_" + timeStamp;
                    final File storageDirectory = Environment.getExternalStoragePublicDirectory(
                            request == CameraRequest.PHOTO
                                    ? Environment.DIRECTORY_PICTURES
                                    : Environment.DIRECTORY_MOVIES);
                    // For a photo the result looks like <Pictures dir>/Wiper_yyyyMMdd_HHmmss.jpg;
                    // a video goes to the Movies dir with .mp4.
                    file = new File(
                            storageDirectory + File.separator + fileName + request.EXT);
                } catch (final IOException e) {
                    lastCaptureUri = Uri.EMPTY;
                    LOG.error(e.getMessage(), e);
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (file != null) {
                    // Stored before the activity starts, so it already holds the new path even if
                    // starting it throws ActivityNotFoundException below.
                    lastCaptureUri = Uri.fromFile(file);
                    // To enforce saving photo file to dest location given above we
                    // specify that with this parameter
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                    if (fragment == null) {
                        AndroidHelpers.startActivityForResultSafely(context, cameraIntent, request.CALLBACK);
                    } else {
                        AndroidHelpers.startActivityForResultSafely(fragment, cameraIntent, request.CALLBACK);
                    }
                }
            }
        } catch (final ActivityNotFoundException e) {
            LOG.error("Failed to take a picture/video due to exception", e);
            AndroidHelpers.showError(context, context.getString(R.string.take_photo_error));
        }
    }

    public static boolean hasCamera(final Context context) {
        final PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static void recordVideo(final Activity context) {
        launch(context, null, CameraRequest.VIDEO);
    }

    public static void recordVideo(final Fragment fragment) {
        launch(fragment.getActivity(), fragment, CameraRequest.VIDEO);
    }

    public enum CameraRequest {
        PHOTO(100, MediaStore.ACTION_IMAGE_CAPTURE, ".jpg"),
        VIDEO(101, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");

        /**
         * Request code handed to startActivityForResultSafely, so the result callback can tell a
         * photo (100) from a video (101).
         */
        public final int CALLBACK;
        public final String ACTION;
        public final String EXT;

        CameraRequest(final int callback, final String action, final String ext) {
            CALLBACK = callback;
            ACTION = action;
            EXT = ext;
        }
    }
}
