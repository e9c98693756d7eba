/*
 * Makes an image thumbnail by decoding the input sampled toward 280 by 280 and writing it to
 * output as a JPEG, then returns output.
 */
package com.ralvera;

import android.graphics.Bitmap;

import java.io.File;

public final class ImageAttachmentProcessor implements AttachmentFile.FileTransform {

	private static final Size
	THUMBNAIL_SIZE = Size.of(280, 280);

	private static final SampledBitmapDecoder
	thumbnailCompressor = new SampledBitmapDecoder(THUMBNAIL_SIZE);

	@Override
	public final File transform(File input, File output) {
		Bitmap bitmap = thumbnailCompressor.decodeFile(input);
		ImageFiles.write(bitmap, output, Bitmap.CompressFormat.JPEG);

		return output;
	}
}
