/*
 * Supplies the file extension that MimeTypes maps the given content type to, or null when there is
 * none.
 */
package com.ralvera;

import com.google.common.base.Supplier;

final class FileNameSupplier implements Supplier<String> {

	final String
	contentType;

	FileNameSupplier(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public final String get() {
		return MimeTypes.getExtensionForMime(this.contentType).orNull();
	}
}
