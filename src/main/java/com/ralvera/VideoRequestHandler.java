package com.ralvera;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;

/**
 * Makes thumbnails for local video files found by path.
 */
public final class VideoRequestHandler extends ImageRequestHandler {
	@Override
	public final boolean canHandle(ImageRequest data) {
		return VideoUrls.isVideoUrl(data.uri.getPath());
	}
	
	@Override
	public final ImageRequestHandler.Result load(ImageRequest data) {
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
		                                                       MediaStore.Video.Thumbnails.MINI_KIND);
		return new ImageRequestHandler.Result(thumbnail, Picasso.LoadedFrom.DISK);
	}
}
