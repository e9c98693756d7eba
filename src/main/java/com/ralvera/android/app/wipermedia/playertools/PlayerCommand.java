package com.ralvera.android.app.wipermedia.playertools;

import com.ralvera.TrackingVideoPlayer;

/**
 * A command for the media player service; its name is the action of the intent that carries it.
 */
public enum PlayerCommand {
	PLAY {
		@Override
		public void execute(TrackingVideoPlayer player) {
			player.start();
		}
	},
	PAUSE {
		@Override
		public void execute(TrackingVideoPlayer player) {
			player.pause();
		}
	},
	STOP {
		@Override
		public void execute(TrackingVideoPlayer player) {
			player.stop();
		}
	},
	NEXT {
		@Override
		public void execute(TrackingVideoPlayer player) {
			player.next();
		}
	},
	PREV {
		@Override
		public void execute(TrackingVideoPlayer player) {
			player.previous();
		}
	};

	public String getAction() {
		return name();
	}

	public abstract void execute(TrackingVideoPlayer player);
}
