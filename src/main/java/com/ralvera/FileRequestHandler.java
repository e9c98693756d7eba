/*
 * Base class for Picasso request handlers whose image arrives as a file future. toResult waits for
 * the file, decodes it at a sampled size and rotates it by its EXIF orientation.
 */
package com.ralvera;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.File;

import lombok.SneakyThrows;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class FileRequestHandler extends RequestHandler {
	private final BitmapDecoder<File> decoder;
	
	protected FileRequestHandler(Size targetSize) {
		this.decoder = new SampledBitmapDecoder(targetSize);
	}
	
	@SneakyThrows
	protected final RequestHandler.Result toResult(ListenableFuture<File> fetchFuture) {
		// Read before get: a future that is already done counts as a disk load, and one that has
		// to be waited for counts as network.
		boolean loadedFromDisk = fetchFuture.isDone();
		File previewFile = fetchFuture.get();
		
		Bitmap bitmap = decoder.decode(previewFile);
		Bitmap orientedBitmap = bitmap == null ? null
		                        : BitmapOrientation.rotateByExif(bitmap, previewFile.getPath());
		
		// Null when decoding or rotation yields no bitmap.
		return orientedBitmap == null ? null : new Result(orientedBitmap,
		                                                  loadedFromDisk
		                                                  ? Picasso.LoadedFrom.DISK
		                                                  : Picasso.LoadedFrom.NETWORK);
	}
	
	
}
