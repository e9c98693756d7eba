/*
 * Chooses storage directories, preferring external storage when it is mounted and a write probe
 * succeeds, and using app-private internal storage otherwise. The suppliers are memoized: the
 * choice is made on the first get and kept for the supplier's lifetime, even if storage is mounted
 * or removed later. isMountedAndWritable is the shared test; it combines the platform media state
 * with isWritable's create-and-delete probe.
 */
package com.ralvera;

import android.content.Context;
import android.os.Environment;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;

public final class StorageDirectories {

    private StorageDirectories() {
        throw Exceptions.unsupported("STUB!");
    }

    private static final Logger log = LoggerFactory.getLogger(StorageDirectories.class);

    public static Supplier<File> getFilesDirSupplier(Context context, final String directory) {
        return Suppliers.memoize(Suppliers.compose(new Function<Context, File>() {
            @Override
            public File apply(@Nonnull Context context) {
                File dir = context.getExternalFilesDir(directory);
                // A null getExternalFilesDir result fails the check and falls back to the private
                // directory from getDir.
                return !isMountedAndWritable(dir) ? context.getDir(directory, Context.MODE_PRIVATE) : dir;
            }
        }, ContextSupplier.create(context)));
    }

    public static Supplier<File> getCacheDirSupplier(Context context) {
        return Suppliers.memoize(Suppliers.compose(new Function<Context, File>() {
            @Override
            public File apply(@Nonnull Context context) {
                File dir = context.getExternalCacheDir();
                return !isMountedAndWritable(dir) ? context.getCacheDir() : dir;
            }
        }, ContextSupplier.create(context)));
    }

    public static Supplier<File> getTempDirSupplier(Context context) {
        return Suppliers.memoize(Suppliers.compose(new Function<Context, File>() {
            @Override
            public File apply(@Nonnull Context context) {
                File external = context.getExternalFilesDir(null);
                // Tries external .temp if it can be made and passes the writable check, then
                // internal files/.temp. If neither works, the files directory itself is returned.
                File dir = OptionalUtils.filterOptional(GeneralUtils.ensureDirectory(new File(external, ".temp")), writableDirPredicate).or(
                        GeneralUtils.ensureDirectory(new File(context.getFilesDir(), ".temp")).or(context.getFilesDir()));
                return dir;
            }
        }, ContextSupplier.create(context)));
    }

    /**
     * @return existing external storage folder
     * @see Environment#getExternalStorageDirectory()
     */
    public static Supplier<Optional<File>> getExternalStorage() {
        return Suppliers.memoize(new Supplier<Optional<File>>() {
            @Override
            public Optional<File> get() {
                Optional<File> result;
                File dir = Environment.getExternalStorageDirectory();
                // An absent result is memoized too, so this supplier never notices a later mount.
                if (isMountedAndWritable(dir)) {
                    result = Optional.of(dir);
                } else {
                    log.error("External storage is not available due to {}", Environment.getExternalStorageState());
                    result = Optional.absent();
                }

                return result;
            }
        });
    }

    public static boolean isMountedAndWritable(File directory) {
        // A null directory or any state other than MEDIA_MOUNTED, read-only included, fails before
        // the probe runs. The state check applies even to internal directories.
        return directory != null
                && StringUtils2.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())
                && isWritable(directory);
    }

    private static boolean isWritable(File directory) {
        boolean writable = false;
        File probe = new File(directory, ".probe");
        try {
            // An existing probe counts as writable only if it can be deleted. Otherwise a new
            // probe must be created and deleted, which leaves no file behind on success.
            if (probe.exists()) {
                writable = probe.delete();
            } else {
                writable = probe.createNewFile() && probe.delete();
            }
        } catch (IOException e) {
            // treated as not writable
        }
        return writable;
    }

    static final class WritableDirPredicate implements Predicate<File> {

        @Override public boolean apply(File directory) {
            return isMountedAndWritable(directory);
        }
    }

    private static final WritableDirPredicate writableDirPredicate = new WritableDirPredicate();
}
