/*
 * Reports that the user watched a video segment. request(videoID, start, duration) wraps a view
 * command for the video controller in a CommandBackedRequest. The reply is parsed into
 * ViewVideoResult, which holds a MovieEntity.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Notifies system that user views video.
 */
public final class ViewVideo {
	/**
	 * The command itself names its controller and result class, which is why it extends
	 * TypedCommand rather than ApiCommand.
	 */
	public static final class ViewVideoCommand extends TypedCommand<ViewVideoResult> {
		@JsonProperty("video_id") private final long videoID;
		@JsonProperty("start_position") private final long startPosition;
		@JsonProperty("duration") private final long duration;

		@Override public final Controller getController() {
			return Controller.video;
		}

		@Override public final Class<? extends ViewVideoResult> getResultClass() {
			return ViewVideoResult.class;
		}

		public ViewVideoCommand(long videoID, long startPosition, long duration) {
			this.videoID = videoID;
			this.startPosition = startPosition;
			this.duration = duration;
		}

		@Override public final String getType() {
			return "view";
		}
	}

	/**
	 * Throws on construction, so the class serves only as a holder for its nested types and
	 * factory.
	 */
	private ViewVideo() {
		throw Exceptions.unsupported("STUB!");
	}

	@Getter
	@EqualsAndHashCode(callSuper = true)
	public static class ViewVideoResult extends CommandResult {
		@JsonProperty("data") private MovieEntity data;
	}

	public static WiperApiConnection.Request<ViewVideoResult> request(long videoID, long start, long duration) {
		return CommandBackedRequest.of(new ViewVideoCommand(videoID, start, duration));
	}
}
