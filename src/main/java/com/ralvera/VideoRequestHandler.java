/*
 * Picasso request handler that turns a local video file path into a mini-kind thumbnail frame.
 */
package com.ralvera;

import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Request;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;

public final class VideoRequestHandler extends RequestHandler {
	@Override
	public final boolean canHandleRequest(Request data) {
		// Only the URI's path is matched, so the scheme and host play no part.
		return VideoUrls.isVideoUrl(data.uri.getPath());
	}
	
	@Override
	public final Result load(Request data, int networkPolicy) {
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
		                                                       MediaStore.Video.Thumbnails.MINI_KIND);
		// Reported as a disk load because the frame is read from the local file.
		return new Result(thumbnail, Picasso.LoadedFrom.DISK);
	}
}
