/*
 * Adds a file to the media store when the outgoing_save_to_gallery preference is on, which is the
 * default, and returns the file unchanged either way.
 */
package com.ralvera;

import android.webkit.MimeTypeMap;

import com.ralvera.android.app.WiperApplication;

import java.io.File;
import com.google.common.base.Function;

public final class SaveToGalleryFunction implements Function<File, File> {

	private final WiperApplication
	app;

	public SaveToGalleryFunction(WiperApplication app) {
		this.app = app;
	}

	@Override
	public final File apply(File input) {
		if (this.app.storage.prefs.getBoolean("outgoing_save_to_gallery", true)) {
			String src = input.getAbsolutePath();
			String ext = MimeTypeMap.getFileExtensionFromUrl(src);
			// The MIME type follows from the path's extension; for example, "photo.jpg" gives
			// "jpg", which is then looked up in MimeTypeMap.
			String mime = ext == null ? "" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			AndroidHelpers.addToMediaStore(this.app, src, mime);
		}
		return input;
	}
}
