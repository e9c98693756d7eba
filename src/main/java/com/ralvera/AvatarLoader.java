/*
 * Turns a picked attachment into an UploadSource on the background executor. An attachment that
 * already has an id is only wrapped; otherwise ImageSource runs the attachment's transforms into
 * cache files up front, giving a main file and, when an original file and an optional transform
 * exist, a second file exposed through getFileOptional. AttachmentMover later copies that second
 * file to preview paths and moves the main file into the attachment cache.
 */
package com.ralvera;

import org.apache.commons.io.FilenameUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarLoader {
    private static final Logger logger = LoggerFactory.getLogger(AvatarLoader.class);

    private AvatarLoader() {
    }

    public static ListenableFuture<UploadSource> load(final WiperClientApi context, final AttachmentFile attachment) {
        // Transform work runs on the executor, not the caller's thread; an IOException from
        // ImageSource fails the returned future.
        return context.getBackgroundExecutor().submit(new Callable<UploadSource>() {
            @Override
            @Nullable
            public UploadSource call() throws IOException{
                return attachment.getID().isPresent() ?
                           new AttachmentWrapper(attachment) :
                           new ImageSource(context, attachment);
            }
        });
    }

    static final class ImageSource extends AbstractAttachment2 {
        private final Optional<File> thumbnail;
        private final File file;
        private final String fileName;
        private final Optional<MetaInfo> extraInfo;

        public ImageSource(WiperClientApi context,
                           AttachmentFile attachment) throws IOException {
            this.fileName = attachment.getPathString();
            // FileTransformer logs its own failures and leaves the thumbnail absent, so they never
            // stop construction.
            this.thumbnail = OptionalUtils.flatMapOptional(
                    OptionalUtils.zipOptionals(attachment.getOriginalFile(), attachment.getOptionalTransform()),
                    new FileTransformer(context)
            );
            this.extraInfo = attachment.getMetaInfo();
            // Unlike the thumbnail, an IOException from this main transform propagates and aborts
            // the whole load.
            this.file = attachment.getTransform().transform(attachment.getFile(),
                                                            MimeTypes.getCacheFile(context, attachment.getPathString()));
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            // Each call opens a new stream on the transformed file, which the caller must close.
            return new FileInputStream(file);
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public String getPath() {
            return file.getAbsolutePath();
        }

        @Override
        public long getLength() {
            // Read from disk on each call; File.length gives 0 for a missing file.
            return file.length();
        }

        @Override
        public String getName() {
            return fileName;
        }

        @Override
        public Optional<File> getFileOptional() {
            // Returns the thumbnail, not the main file; AttachmentMover copies it to previews and
            // then deletes its parent directory.
            return thumbnail;
        }

        @Override
        public Optional<MetaInfo> getAdditionalMeta() {
            return extraInfo;
        }
    }

    static final class FileTransformer implements Function<ImmutablePair<File, AttachmentFile.FileTransform>, Optional<File>> {
        private final WiperClientApi context;

        FileTransformer(WiperClientApi context) {
            this.context = context;
        }

        @Override
        public Optional<File> apply(@Nullable ImmutablePair<File, AttachmentFile.FileTransform> input) {
            Optional<File> result;
            try {
                final File transformedFile = input.getRight().transform(
                        input.getLeft(),
                        MimeTypes.getCacheFile(context, FilenameUtils.getName(input.getLeft().getAbsolutePath()))
                );
                // fromNullable turns a null transform result into absent instead of throwing.
                result = Optional.fromNullable(transformedFile);
            } catch (IOException e) {
                logger.error("Transformation failure {}", GeneralUtils.describeThrowable(e));
                result = Optional.absent();
            }
            return result;
        }
    }
}
