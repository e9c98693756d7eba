package com.ralvera;

import com.google.common.base.Optional;
import com.squareup.picasso.Request;
import com.ralvera.android.app.images.WiperPreview;

/**
 * Loads attachment previews for preview URIs.
 */
public final class PreviewRequestHandler extends FileRequestHandler {
	public PreviewRequestHandler(Size storage) {
		super(storage);
	}
	
	@Override
	public final boolean canHandleRequest(Request data) {
		return WiperPreview.isPreviewUri(data.uri);
	}
	
	@Override
	public final Result load(Request data, int networkPolicy) {
		WiperPreview preview = WiperPreview.fromUri(data.uri);
		
		Optional<PreviewFetcher.AttachmentPreview> fetchFuture = WiperPreview.findPreview(preview);
		// Gives null when the preview cannot be found, rather than failing.
		return fetchFuture.isPresent() ? toResult(fetchFuture.get().fileFuture()) : null;
	}
	
}
