/*
 * Launches the camera app to capture a photo or a video into a time-stamped file in the public
 * pictures or movies directory. The target URI is kept in a static field. When the fragment later
 * receives the result under the request's code, getCurrentContentUri gives the file the capture
 * was written to.
 */
package com.ralvera.android.utils;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralvera.android.R;
import com.ralvera.utils.CodeStyle;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraUtils {

    private static final Logger log = LoggerFactory.getLogger(CameraUtils.class);
    /**
     * Shared by all callers and replaced by each capture attempt. It is null before the first
     * attempt.
     */
    private static Uri currentContentUri;

    public static enum CameraRequest {

        /**
         * The callback codes, 100 and 101, tell the two results apart in onActivityResult.
         */
        PHOTO(100, MediaStore.ACTION_IMAGE_CAPTURE, ".jpg"),
        VIDEO(101, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");


        public final int CALLBACK;
        public final String ACTION;
        public final String EXT;

        private CameraRequest(int CALLBACK, String ACTION, String EXT) {
            this.CALLBACK = CALLBACK;
            this.ACTION = ACTION;
            this.EXT = EXT;
        }
    }

    private CameraUtils() {
        CodeStyle.stub();
    }

    public static void takePicture(Fragment fragment) {
        startCamera(fragment, CameraRequest.PHOTO);
    }

    public static void takeVideo(Fragment fragment) {
        startCamera(fragment, CameraRequest.VIDEO);
    }

    private static void startCamera(Fragment fragment, CameraRequest request) {
        try {
            Intent intent = new Intent(request.ACTION);
            // When no app handles the capture action, nothing is launched and no dialog is shown.
            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                File file = null;
                try {
                    file = createFile(request);
                } catch (IOException ex) {
                    // When the file path fails, the URI is set to EMPTY and the camera is not
                    // launched.
                    currentContentUri = Uri.EMPTY;
                    log.error(ex.getMessage(), ex);
                }
                if (file != null) {
                    // The URI is stored before launch so it is ready when the result comes back.
                    currentContentUri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    Android.startActivityForResult(fragment, intent, request.CALLBACK);
                }
            }
        } catch (ActivityNotFoundException ex) {
            log.error("Failed to take a picture/video due to exception", ex);
            Android.showErrorDialog(fragment.getActivity(), fragment.getString(R.string.take_photo_error));
        }
    }

    /**
     * Either a back or a front camera is enough.
     */
    public static boolean isTakingPictureSupported(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                        || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private static File createFile(CameraRequest request) throws IOException {
        // The name is Wiper_ plus the local time to the second in yyyyMMdd_HHmmss form, with US
        // digits, so two captures in the same second get the same name.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String fileName = "Wiper_" + timeStamp;
        // Only a path is built here; no file is created on disk.
        final File storageDir = Environment.getExternalStoragePublicDirectory(getEnvironment(request));

        return new File(storageDir + File.separator + fileName + request.EXT);
    }

    private static String getEnvironment(CameraRequest request) {
        return request == CameraRequest.PHOTO ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
    }

    /**
     * Returns the last stored target: null before any attempt, or EMPTY after a failed file path.
     */
    public static Uri getCurrentContentUri() {
        return currentContentUri;
    }

}
