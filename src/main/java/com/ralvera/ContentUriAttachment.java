/*
 * Wraps a content or file URI as an outgoing attachment file. The display name comes from the
 * source's name, else its path, else the URI string, and the URI's MIME type picks a video
 * thumbnailer, an image thumbnailer or none. getFile copies the URI's data into a cache file on
 * first use, and again once that file is gone. The other getters answer from the source and the
 * fields. fromUris decodes and parses URI strings and turns each one into an attachment through
 * the shared factory.
 */
package com.ralvera;

import org.apache.commons.io.FilenameUtils;
import com.google.common.base.Function;
import android.content.Context;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.ContentType;
import com.ralvera.utils.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentUriAttachment implements AttachmentFile {

	private static final Logger
	log = LoggerFactory.getLogger(ContentUriAttachment.class);

	private final Context
	appContext;
	private final FileTransform
	copier;
	/**
	 * Present only for video or image MIME types; this is what getOptionalTransform returns.
	 */
	private final Optional<FileTransform>
	thumbnailer;

	private final Optional<MetaInfo>
	metaInfo;
	private final UriSource
	uriSource;
	/**
	 * The last copy of the URI's data; it is null until getFile first succeeds and is replaced
	 * when the file no longer exists.
	 */
	private File
	cachedFile;
	private final String
	displayName;

	/**
	 * Built from the application singleton's context when the class is initialised.
	 */
	public static final Function<UriSource, AttachmentFile>
	attachmentFactory = new AttachmentFactory(
			WiperApplication.getInstance().getApplicationContext());

	private ContentUriAttachment(Context appContext, UriSource source) {
		this.appContext = appContext.getApplicationContext();
		this.metaInfo = Optional.fromNullable(null);
		this.uriSource = source;
		// Example: name "a/b.png" gives "b.png"; a blank name, or one that reduces to "." or "..",
		// falls back to the path's file name and then to the last segment of the URI string.
		String name = StringUtils2.hasText(uriSource.name) ? baseName(uriSource.name) : "";
		if (!StringUtils2.hasText(name) && StringUtils2.hasText(uriSource.path)) {
			name = baseName(FilenameUtils.getName(uriSource.path));
		}
		if (!StringUtils2.hasText(name)) {
			name = baseName(FilenameUtils.getName(uriSource.uri.toString()));
		}
		this.displayName = name;
		this.copier = new FileAttachmentProcessor();

		// The MIME type is read once, here, from the content resolver, and it is used only to
		// choose the thumbnailer.
		String mime = appContext.getContentResolver().getType(source.uri);
		if (ContentType.isVideo(mime)) {
			this.thumbnailer = Optional.<FileTransform> of(new VideoAttachmentProcessor());
		} else if (ContentType.isImage(mime)) {
			this.thumbnailer = Optional.<FileTransform> of(new ImageAttachmentProcessor());
		} else {
			this.thumbnailer = Optional.absent();
		}
	}

	public static AttachmentFile create(Context appContext, UriSource source) {
		return new ContentUriAttachment(appContext, source);
	}

	/**
	 * Keeps only the last path element and turns null, "." and ".." into an empty string, so the
	 * display name never names the current or parent directory.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return "";
		}
		String base = new File(name).getName();
		return (".".equals(base) || "..".equals(base)) ? "" : base;
	}

	@Override
	public final File getFile() throws FileNotFoundException {
		// Copies again when the cached file has been removed, so a later call does not return a
		// stale path.
		if ((cachedFile == null) || (!cachedFile.exists())) {
			final WiperClientApi scope = WiperApplication.getInstance().getCurrentSession().api;
			final Uri uri = uriSource.uri;
			CloseableResource resource;
			// A URI with no scheme, or one whose scheme equals the whole string, is opened
			// directly as a file path; any other URI goes through the content resolver. Example:
			// "/sdcard/a.jpg" parses with no scheme, so it is opened as a file.
			if (StringUtils2.isEmpty(uri.getScheme()) || StringUtils2.isEqual(uri.getScheme(), uri.toString())) {
				resource = CloseableResource.ofCloseable(new FileInputStream(uri.toString()));
			} else {
				resource = CloseableResource.ofCloseable(appContext.getContentResolver().openInputStream(uri));
			}

			// ScopedCallable ties the opened resource to the copy function, and Try then yields
			// the copied file.
			Callable fileSupplier
			= ScopedCallable.of(resource, new ContentCopyFunction(scope, this.displayName));

			// Each copy lands in a new folder of the cache under this display name, so same-named
			// attachments keep files of their own.
			cachedFile = (File) Try.of(fileSupplier).get();
		}

		return cachedFile;
	}

	@Override
	public final Optional<File> getOriginalFile() {
		Optional<File> result;
		try {
			// Any IOException from getFile, including FileNotFoundException, becomes an absent
			// result instead of propagating.
			result = Optional.fromNullable(getFile());
		} catch (IOException e) {
			result = Optional.absent();
		}
		return result;
	}

	@Override
	public final long getSize() {
		// The size recorded in the source, not the size of the copied file.
		return uriSource.size;
	}

	@Override
	public final Optional<FlakeId> getID() {
		// Always absent: an attachment built from a URI carries no ID.
		return Optional.absent();
	}

	@Override
	public final FileTransform getTransform() {
		return copier;
	}

	@Override
	public final Optional<FileTransform> getOptionalTransform() {
		return thumbnailer;
	}

	@Override
	public final Optional<MetaInfo> getMetaInfo() {
		return metaInfo;
	}

	@Override
	public final String getPathString() {
		// Returns the display name, which is not a filesystem path.
		return displayName;
	}

	/**
	 * Turns a URI source into an attachment; when creation raises an IOException it logs the
	 * failure and returns null.
	 */
	static final class AttachmentFactory implements Function<UriSource, AttachmentFile> {

		private final Context
		context;

		AttachmentFactory(Context context) {
			this.context = context;
		}

		@Nullable
		private AttachmentFile createAttachment(UriSource uriSource) {
			AttachmentFile result = null;
			try {
				if (false) { throw new IOException(); }
				result = ContentUriAttachment.create(this.context, uriSource);
			} catch (IOException e) {
				ContentUriAttachment.log.error("Failed to get inputstream", GeneralUtils.describeThrowable(e));
			}
			return result;
		}

		@Nullable
		@Override
		public final AttachmentFile apply(UriSource input) {
			return createAttachment(input);
		}
	}

	public static List<AttachmentFile> fromUris(final Context context, ImmutableList<String> uris) {
		return ImmutableList.copyOf(FluentIterable.from(uris)
				.transform(new Function<String, AttachmentFile>() {
					@Override
					public AttachmentFile apply(@Nonnull String input) {
						String raw = Uri.decode(input);
						return ContentUriAttachment.attachmentFactory.apply(
								MediaUtils.toUriSource(context, Uri.parse(raw)));
					}
				}));
	}

}
