/*
 * Makes a video thumbnail by taking a mini-kind frame thumbnail of the input path and writing it
 * to output as a JPEG, then returns output.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

public final class VideoAttachmentProcessor implements AttachmentFile.FileTransform {

	@Override
	public final File transform(File input, File output) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
				input.getAbsolutePath(),
				MediaStore.Images.Thumbnails.MINI_KIND);

		ImageFiles.write(bitmap, output, Bitmap.CompressFormat.JPEG);

		return output;
	}
}
