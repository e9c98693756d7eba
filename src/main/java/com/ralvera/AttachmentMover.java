/*
 * Places an uploaded file under the attachment cache and, for full attachments, also copies its
 * optional side file to every preview location. attach either passes an AttachmentWrapper through
 * unchanged or runs three steps in order: copy the optional file to each resolved preview path,
 * delete that file's parent directory, then move the main file to the resolved attachment path and
 * wrap it as a new UploadSource. Copy and move failures are logged and fall back to the input path
 * instead of throwing.
 */
package com.ralvera;

import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentMover {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentMover.class);

    private static final BinaryFunction<File, Iterable<File>, ImmutableList<File>> previewCopier = new PreviewCopier();
    private static final Function<File, UploadSource> itemFactory = new ItemFactory();
    private static final BinaryFunction<File, File, File> copyFunction = new FileCopier();
    private static final Function<File, Void> cleanup = new DirectoryCleaner();
    /**
     * Inner rather than static because it reads this instance's locator and directories at call
     * time, which the constructor sets before attach can run.
     */
    private final Function<Attachment2, File> fileLocator = new PathResolver();
    private final CacheDirectories directories;
    private final AttachmentPathResolver locator;

    /**
     * attach reads this on every call, so assigning another BinaryFunction changes how later main
     * files are placed.
     */
    public BinaryFunction<File, File, File> mover = new FileMover();

    public AttachmentMover(CacheDirectories directories, AttachmentPathResolver locator) {
        this.directories = directories;
        this.locator = locator;
    }

    public final ListenableFuture<UploadSource> attach(Attachment2 attachment, UploadSource source) {
        final ListenableFuture<UploadSource> result;
        // A wrapper comes back as an already-completed future with no file work at all.
        if (source instanceof AttachmentWrapper) {
            result = Futures.immediateFuture(source);
        } else {
            if (attachment instanceof FullAttachment) {
                final Iterable<File> previews = CollectionUtils.transform(((FullAttachment) attachment).getPreviews(),
                                                                          fileLocator);
                // Guava Optional.transform applies eagerly, so the copies happen here; when
                // getFileOptional is absent nothing is copied and previewDestinations is absent.
                Optional<ImmutableList<File>> previewDestinations = source.getFileOptional().transform(
                        FunctionCombinators.bindSecond(previewCopier, previews));
                // Must come after the copy above, since it deletes the parent directory of the
                // very file the previews were copied from; its Void result is discarded.
                source.getFileOptional().transform(cleanup);
                logger.debug("Moved {} previews", previewDestinations);
            }

            final File destinationFile = locator.resolvePath(directories, attachment);
            // The main file is moved, not copied, so after a successful move source.getFile() no
            // longer exists at its old path.
            result = Futures.transform(ProgressFutures.immediateValue(source.getFile()),
                               FunctionCombinators.andThen(FunctionCombinators.bindSecond(mover, destinationFile),
                                                                 itemFactory));
        }
        return result;
    }

    final class PathResolver implements Function<Attachment2, File> {

        @Override
        public final File apply(Attachment2 input) {
            return locator.resolvePath(directories, input);
        }
    }

    static final class DirectoryCleaner implements Function<File, Void> {

        @Override
        public final Void apply(File input) {
            FileUtils.deleteQuietly(input.getParentFile());
            return GeneralUtils.nullVoid;
        }
    }

    /**
     * Moves a file into place and removes its temporary parent directory. If the move fails it
     * returns the input path, so callers still get a usable file.
     */
    static final class FileMover implements BinaryFunction<File, File, File> {

        @Override
        public final File apply2(File input, File output) {
            File result = input;
            try {
                logger.debug("Creating file path: {}", output.getParentFile());
                FileUtils.forceMkdir(output.getParentFile());
                logger.debug("Moving file: {}  ------>>>>>  {}", input.getAbsolutePath(), output.getAbsolutePath());
                Files.move(input, output);
                // Set straight after the move, so if deleting the temp directory throws, the new
                // path is still returned even though that directory may remain.
                result = output;
                logger.debug("File moved: {}  ------>>>>>  {}", input.getAbsolutePath(), output.getAbsolutePath());
                // Removes the whole parent directory of the source, so the input is expected to
                // sit alone in its own temporary directory.
                FileUtils.deleteDirectory(input.getParentFile());
                logger.debug("Temp directory deleted: {}", input.getParentFile());
            } catch (IOException e) {
                logger.error("Failed to copy file from temp to attachments {}", GeneralUtils.describeThrowable(e));
            }

            return result;
        }
    }

    static final class FileCopier implements BinaryFunction<File, File, File> {

        @Override
        public final File apply2(File input, File output) {
            return copyFile(input, output);
        }

        private static File copyFile(File input, File output) {
            File result;
            try {
                logger.debug("Creating file path: {}", output.getParentFile());
                FileUtils.forceMkdir(output.getParentFile());
                logger.debug("Copy file: {}  ------>>>>>  {}", input.getAbsolutePath(), output.getAbsolutePath());
                Files.copy(input, output);
                logger.debug("File copied: {}  ------>>>>>  {}", input.getAbsolutePath(), output.getAbsolutePath());
                result = output;
            } catch (IOException e) {
                logger.error("Failed to copy file from temp to attachments {}", GeneralUtils.describeThrowable(e));
                // Returning the input on failure means a preview list can hold the source file in
                // place of a destination.
                result = input;
            }

            return result;
        }
    }

    static final class ItemFactory implements Function<File, UploadSource> {

        @Override
        public final UploadSource apply(File input) {
            // No metadata is attached, so any MetaInfo on the original source is not carried over.
            return FileUploadData.of(input, Optional.<MetaInfo>absent());
        }
    }

    static final class PreviewCopier implements BinaryFunction<File, Iterable<File>, ImmutableList<File>> {

        @Override
        public final ImmutableList<File> apply2(File input, Iterable<File> outputs) {
            // bindFirst fixes the source, so each destination d becomes copyFile(input, d); copyOf
            // walks the whole result, so every copy has run before apply2 returns.
            return ImmutableList.copyOf(
                    CollectionUtils.transform(outputs, FunctionCombinators.bindFirst(copyFunction, input)));
        }
    }
}
