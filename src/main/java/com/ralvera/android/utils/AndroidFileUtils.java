/*
 * Supports picking, capturing, opening and packing files for Android screens. Choosers and camera
 * captures start with a request code: FileType.CALLBACK is 1, 2 or 3, and each of the two
 * CameraUtils classes has its own codes. The matching result handler uses that request code to
 * find the chosen or captured URI. handleActivityResult pairs with the camera helpers in the hw
 * package, while handleChooseFileCallback pairs with the CameraUtils in this package, so a screen
 * must use matching start and result helpers. Apart from this, it lists directory trees, zips
 * them, opens a file in a viewer, and inflates the attach menus.
 */
package com.ralvera.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AndroidHelpers;
import com.ralvera.AttachmentFile;
import com.ralvera.Closeables;
import com.ralvera.ContentUriAttachment;
import com.ralvera.Exceptions;
import com.ralvera.FileUtils;
import com.ralvera.MediaUtils;
import com.ralvera.Preconditions;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;
import com.ralvera.android.utils.hw.CameraUtils;
import com.ralvera.core.connection.FileUploadData;
import com.ralvera.core.connection.UploadData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AndroidFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(AndroidFileUtils.class);

    /**
     * The constructor always throws, so the class offers only static helpers.
     */
    private AndroidFileUtils() {
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * For camera codes the intent's data is ignored and the URI recorded by the last capture is
     * used. Any other request code with a non-null intent resolves the intent's URI, with no check
     * that a chooser started it.
     */
    public static Optional<AttachmentFile> handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (CameraUtils.CameraRequest.PHOTO.CALLBACK == requestCode || CameraUtils.CameraRequest.VIDEO.CALLBACK == requestCode) {
            return resolveUri(activity, resultCode, CameraUtils.getLastCaptureUri());
        }
        else if (data != null) {
            return resolveUri(activity, resultCode, data.getData());
        }
        return Optional.absent();
    }

    /**
     * Absent unless the result is RESULT_OK and the URI is non-null; also absent when the
     * attachment factory returns null for the resolved content.
     */
    private static Optional<AttachmentFile> resolveUri(Activity activity, int resultCode, Uri mediaUri) {
        if (resultCode == Activity.RESULT_OK && mediaUri != null) {
            return Optional.fromNullable(ContentUriAttachment.attachmentFactory.apply(MediaUtils.resolveContent(activity, mediaUri)));
        }
        else {
            return Optional.absent();
        }
    }

    /**
     * The legacy screens' file choice as upload data: the photo or video of the legacy camera
     * (android.utils.CameraUtils, which keeps the capture URI) or the content picked for one of the
     * FileType requests. Null when the request is none of these, so the caller passes it on; a
     * cancelled choice fails the future, as does content with no file path.
     */
    public static ListenableFuture<UploadData> handleChooseFileCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        final Uri uri;
        if (requestCode == com.ralvera.android.utils.CameraUtils.CameraRequest.PHOTO.CALLBACK
                || requestCode == com.ralvera.android.utils.CameraUtils.CameraRequest.VIDEO.CALLBACK) {
            uri = com.ralvera.android.utils.CameraUtils.getCurrentContentUri();
        } else if (isChooseFileRequest(requestCode)) {
            uri = data == null ? null : data.getData();
        } else {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return Futures.immediateCancelledFuture();
        }
        // A content URI that MediaUtils cannot map to a path gives a null path here; that case is
        // reported as FileNotFoundException.
        final String path = MediaUtils.resolveContent(activity, uri).path;
        if (path == null) {
            return Futures.immediateFailedFuture(new FileNotFoundException("No file for " + uri));
        }
        return Futures.<UploadData>immediateFuture(FileUploadData.of(new File(path)));
    }

    /**
     * True only for the three FileType callback codes, 1, 2 and 3.
     */
    private static boolean isChooseFileRequest(int requestCode) {
        for (FileType fileType : FileType.values()) {
            if (fileType.CALLBACK == requestCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns files only: each directory is replaced by its own contents, so empty directories
     * vanish. The result is also empty for a null, missing or non-directory root, or when
     * listFiles returns null. Top-level files keep their place and subdirectory contents go to the
     * end; for root entries a.txt, sub (holding b.txt) and c.txt, the result is a.txt, c.txt,
     * sub/b.txt.
     */
    public static List<File> listFilesRecursively(final File root) {
        List<File> files;
        if (root == null || !root.exists() || !root.isDirectory()) {
            files = Collections.<File>emptyList();
        } else {
            File[] children = root.listFiles();
            files = children == null ? Collections.<File>emptyList() : new ArrayList<File>(Arrays.asList(children));
        }
        // The walk runs over files while it edits this copy, so removing entries never disturbs
        // the iteration.
        final List<File> fileTree = new ArrayList<>(files);
        for (File entry : files) {
            if (entry.isDirectory()) {
                fileTree.remove(entry);
                fileTree.addAll(listFilesRecursively(entry));
            }
        }
        return fileTree;
    }

    /**
     * The loop runs at most twice: first with the MIME type, then, if no activity handles it, with
     * the bare URI. When that also fails, it shows an error and returns.
     */
    public static void openFile(Activity activity, File file, String mimeType) {
        while (true) {
            Intent queriedIntent = new Intent();
            queriedIntent.setAction(Intent.ACTION_VIEW);
            // A plain file scheme URI built from the path, not a content URI.
            Uri uri = Uri.fromFile(file);
            if (StringUtils2.isEmpty(mimeType)) {
                queriedIntent.setData(uri);
            } else {
                queriedIntent.setDataAndType(uri, mimeType);
            }

            try {
                activity.startActivity(queriedIntent);
                return;
            } catch (ActivityNotFoundException e) {
                // retry once without a MIME type before giving up
                if (StringUtils2.isNotEmpty(mimeType)) {
                    mimeType = "";
                } else {
                    AndroidHelpers.showError(activity, "Failed to open file. Looks like you don't have application to handle it.");
                    return;
                }
            }
        }
    }

    /**
     * Writes src into a new zip at dest, overwriting an existing file. A directory at dest is
     * deleted first so the stream can be opened. Each file's bytes are copied into one entry named
     * by its path below the base path.
     */
    public static void zipFiles(File src, File dest) throws IOException {
        ZipOutputStream zipOut = null;
        FileOutputStream fileOut = null;
        // A single file is zipped by itself, with an entry name relative to its parent directory.
        List<File> files = Collections.singletonList(src);
        if (src.isDirectory()) {
            files = listFilesRecursively(src);
        }
        // A directory is its own base, so entries keep their subdirectory paths; a single file's
        // base is its parent directory.
        final String basePath = src.isDirectory() ? src.getAbsolutePath() : src.getAbsoluteFile().getParent();

        Preconditions.prepare(dest);
        if (dest.exists() && dest.isDirectory()) {
            FileUtils.deleteRecursively(dest);
        }
        try {
            fileOut = new FileOutputStream(dest, false);
            zipOut = new ZipOutputStream(fileOut);
            for (File file : files) {
                // Strips the source path, so entry names start with a separator, as in
                // "/sub/a.txt" for root "/tmp/x" and file "/tmp/x/sub/a.txt". For a single file
                // the name is its own name after the separator.
                final String relativePath = file.getAbsolutePath().substring(basePath.length());
                final ZipEntry zipEntry = new ZipEntry(relativePath);
                zipOut.putNextEntry(zipEntry);
                FileUtils.copy(file, zipOut);
                zipOut.closeEntry();
            }
            // Closing inside the try lets a failure while finishing the archive escape as
            // IOException; the finally block still closes both streams quietly, also when an
            // earlier step threw.
            zipOut.close();
        }
        finally {
            Closeables.closeQuietly(zipOut);
            Closeables.closeQuietly(fileOut);
        }
    }

    /**
     * Opens a system chooser over content matching fileType.FILTER, with the title string resource
     * as caption. The result comes back under fileType.CALLBACK, which handleChooseFileCallback
     * recognizes. The return value is whatever startActivityForResultSafely reports.
     */
    public static boolean chooseFile(FileType fileType, Activity activity, int title) {
        final String chooserTitle = activity.getString(title);
        return AndroidHelpers.startActivityForResultSafely(activity,
                Intent.createChooser(MediaUtils.createContentIntent(fileType.FILTER), chooserTitle),
                fileType.CALLBACK);
    }

    /**
     * The same for support-library fragments, so the result goes to the fragment's own result
     * callback.
     */
    public static boolean chooseFile(FileType fileType, Fragment fragment, int title) {
        final String chooserTitle = fragment.getString(title);
        return AndroidHelpers.startActivityForResultSafely(fragment,
                Intent.createChooser(MediaUtils.createContentIntent(fileType.FILTER), chooserTitle),
                fileType.CALLBACK);
    }

    /** The same for the platform fragments of the legacy screens. */
    public static boolean chooseFile(FileType fileType, android.app.Fragment fragment, int title) {
        final String chooserTitle = fragment.getString(title);
        return AndroidHelpers.startActivityForResultSafely(fragment,
                Intent.createChooser(MediaUtils.createContentIntent(fileType.FILTER), chooserTitle),
                fileType.CALLBACK);
    }

    /** The legacy chat's attach menu: photo, video or file. */
    public static void inflateAttachMenu(Activity activity, ContextMenu menu) {
        activity.getMenuInflater().inflate(R.menu.legacy_attach_menu, menu);
    }

    /** The legacy profile's avatar menu: take a photo or choose one. */
    public static void inflateAttachAvatarMenu(Activity activity, ContextMenu menu) {
        activity.getMenuInflater().inflate(R.menu.change_avatar, menu);
    }

    public static enum FileType {
        IMAGE(1, "image/*"),
        VIDEO(2, "video/*"),
        FILE(3, "*/*");;

        public final int CALLBACK;
        public final String FILTER;
        private final Pattern pattern;

        FileType(int callback, String filter) {
            this.CALLBACK = callback;
            this.FILTER = filter;
            this.pattern = Pattern.compile(StringUtils2.replace(filter, "*", ".*"));
        }

        /**
         * False for null or empty input; otherwise the whole string must match, so image/png
         * matches IMAGE and text/plain matches only FILE.
         */
        public final boolean isMatchingContentType(String contentType) {
            return StringUtils2.isNotEmpty(contentType) && pattern.matcher(contentType).matches();
        }
    }

    /**
     * Maps the photo, video and file items of the attach menus to their actions. The chooser title
     * resource is fixed when the handler is created and used by each file choice.
     */
    public static final class MenuActionHandler {
        private final int chooserTitle;

        private MenuActionHandler(int chooserTitle) {
            this.chooserTitle = chooserTitle;
        }

        public static MenuActionHandler create(int chooserTitle) {
            return new MenuActionHandler(chooserTitle);
        }

        /**
         * Returns false for unknown menu items so the caller can pass them on. For the file item,
         * chooserTitle is the string resource shown as the chooser caption.
         */
        public final boolean handleMenuItem(MenuItem item, Activity activity, FileType fileType) {
            // The camera items use the CameraUtils from the hw package, whose request codes and
            // capture URI handleActivityResult reads back.
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menu_photo:
                    CameraUtils.takePhoto(activity);
                    break;

                case R.id.menu_video:
                    CameraUtils.recordVideo(activity);
                    break;

                case R.id.menu_file:
                    AndroidFileUtils.chooseFile(fileType, activity, chooserTitle);
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }

        /** The same for the platform fragments of the legacy screens. */
        public final boolean handleMenuItem(MenuItem item, android.app.Fragment f, FileType fileType) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menu_photo:
                    com.ralvera.android.utils.CameraUtils.takePicture(f);
                    break;

                case R.id.menu_video:
                    com.ralvera.android.utils.CameraUtils.takeVideo(f);
                    break;

                case R.id.menu_file:
                    AndroidFileUtils.chooseFile(fileType, f, chooserTitle);
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * The variant for support-library fragments also uses the hw CameraUtils, so results go to
         * the fragment under the same request codes.
         */
        public final boolean handleMenuItem(MenuItem item, Fragment f, FileType fileType) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menu_photo:
                    CameraUtils.takePhoto(f);
                    break;

                case R.id.menu_video:
                    CameraUtils.recordVideo(f);
                    break;

                case R.id.menu_file:
                    AndroidFileUtils.chooseFile(fileType, f, chooserTitle);
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }
    }
}
