/*
 * Resolves where a downloaded attachment is stored on disk. Full attachments go under the cache's
 * attachments directory. The folder is chosen by the voice-note flag or by the detected content
 * type, and the file is named by the attachment's ID plus an extension taken from the original
 * name or, failing that, from the content type. Any other attachment is resolved by the inherited
 * resolver.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.android.utils.ContentType;

import java.io.File;

public final class AttachmentStorage extends DefaultAttachmentPathResolver {

	@Override
	public final File resolvePath(CacheDirectories cacheDirectories,
			Attachment2 attachment) {
		if (attachment instanceof FullAttachment) {
			File attachmentsDir = cacheDirectories.getAttachmentsDir();
			Checks.checkNotNull(attachment.getID());

			final Optional<String> name = Optional.fromNullable(attachment.getOriginalName());
			final String ct = attachment.getContentType();
			// The original name's extension is preferred; the content type's extension is used
			// only when the name gives none, and the extension stays absent if neither does.
			Optional<String> extension = name.transform(extensionFunction).or(
					Optional.fromNullable(new FileNameSupplier(ct).get()));

			// With no extension the file name is the bare ID string, because the absent case falls
			// back to an empty suffix.
			final String resName = attachment.getID().toString()
					+ extension.transform(FunctionCombinators.deferredApply(FunctionCombinators.stringConcat, "."))
					.or("");

			ContentType detected = ContentType.detect(attachment.getContentType());
			StringBuilder sb = new StringBuilder();
			String type;
			// Voice notes get their own folder whatever their content type; any type the detector
			// does not report as image, video or audio falls to the files folder.
			if (attachment.isVoiceNote()) {
				type = "Wiper Voice Notes";
			} else {
				switch (detected) {
					case IMAGE:
						type = "Wiper Images";
						break;
					case VIDEO:
						type = "Wiper Videos";
						break;
					case AUDIO:
						type = "Wiper Audios";
						break;
					default:
						type = "Wiper Files";
				}
			}
			sb.append(type);

			sb.append(File.separator).append(resName);

			return new File(attachmentsDir, sb.toString());
		}

		return super.resolvePath(cacheDirectories, attachment);
	}

	/**
	 * Turns a file name into its extension through MimeTypes, then sanitizes that extension; the
	 * code reaches it through extensionFunction.
	 */
	static final class ContentKeyFunction implements Function<String, String> {

		@Override
		public final String apply(String fileName) {
			String ext = MimeTypes.getExtension(fileName);
			return StringUtils2.sanitize(ext);
		}

	}

	private static final Function<String, String> extensionFunction = new ContentKeyFunction();

}
