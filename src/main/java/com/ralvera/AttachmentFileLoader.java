/*
 * Maps each Attachment2 to a local file under the client's storage directories, and downloads the
 * file through the file API when it is not already on disk. loadFile rejects invalid attachments
 * at once. For a valid one it runs the registry's key function on the background executor. The
 * registry's lookup returns an existing regular file directly; otherwise it creates parent
 * directories and starts a download. Observer calls are forwarded to a delegate that also follows
 * the registry.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local file cache for attachments, handles fetching to file system.
 */
public class AttachmentFileLoader implements Observable<AttachmentFileLoader> {
    private static final Logger LOG = LoggerFactory.getLogger(AttachmentFileLoader.class);

    public final ProgressFuture<File> loadFile(final Attachment2 attachment) {
        Preconditions.checkNotNull(attachment);

        // An invalid attachment never reaches the executor. The caller gets an already-failed
        // future instead.
        if (attachment.isValid()) {
            // deferredApply defers the lookup so that it runs on the background thread rather than
            // the caller's thread.
            return ProgressFutures.fromFuture(context.getBackgroundExecutor().submit(
                    FunctionCombinators.deferredApply(fileCache.keyFunction, attachment))
            );
        } else {
            return ProgressFutures.immediateFailure(Exceptions.unsupported("Is not available: either ID or path not valid"));
        }
    }

    /** Check if file is already in cache */
    public final boolean isCached(final Attachment2 attachment) {
        return this.fileCache.contains(attachment);
    }

    public final File getFilePath(final Attachment2 attachment) {
        // Resolves the path only. The file at that path may not exist yet.
        return this.pathResolver.resolvePath(this.storageDirs, attachment);
    }

    private ProgressFuture<File> fetchToFile(final Attachment2 attachment, final File destination) {
        try {
            // The parent must exist before download writes to destination. If creating it fails,
            // the IOException is returned as a failed future rather than thrown.
            FileUtils.forceMkdir(destination.getParentFile()); // Ensure directories
            return context.getFileApi().download(attachment.getVPath(), destination); // Execute loading

        } catch (IOException e) {
            LOG.error("Failed to create destination file");
            return ProgressFutures.immediateFailure(e);
        }
    }

    @Override
    public boolean addObserver(final Observer<? super AttachmentFileLoader> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(final Observer<? super AttachmentFileLoader> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    /**
     * The storage directories are read once here. Later changes in the client store are not picked
     * up by this loader.
     */
    public AttachmentFileLoader(final WiperClientApi wiperClientApi, final AttachmentPathResolver resolver) {
        this.context = wiperClientApi;
        this.pathResolver = resolver;
        this.storageDirs = wiperClientApi.getClientStore().getDirectories();
    }

    /**
     * Field initializers run in textual order before the constructor body. That is why this
     * registry is created before observers, which refers to it. Its function reads pathResolver
     * only when a lookup runs, by which time the constructor has set it.
     */
    private final OperationRegistry<File, ProgressFuture<File>, Attachment2> fileCache =
            OperationRegistry.create(new Function<Attachment2, ProgressFuture<File>>() {
                @Override
                public ProgressFuture<File> apply(final Attachment2 attachment) {
                    File filePath = getFilePath(attachment);

                    // A directory at the path does not count as a cached file. In that case the
                    // download runs toward the same path.
                    if (filePath.exists() && ! filePath.isDirectory()) {
                        return ProgressFutures.immediateValue(filePath);
                    } else {
                        return fetchToFile(attachment, filePath);
                    }
                }
            });

    /**
     * Moving this field above fileCache would pass it a null registry.
     */
    private final ObservableDelegate<AttachmentFileLoader, Object> observers =
            new ObservableDelegate<AttachmentFileLoader, Object>(this).observe(fileCache);

    private final CacheDirectories storageDirs;

    private final AttachmentPathResolver pathResolver;
    private final WiperClientApi context;
}
