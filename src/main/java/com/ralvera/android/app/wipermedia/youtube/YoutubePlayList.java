/*
 * Names a few fixed YouTube playlists, each holding a title string resource, a playlist ID and the
 * channel that owns it. getTitle resolves the title through the application context on each call,
 * and getIconID returns 0 for every constant because no icon is stored.
 */
package com.ralvera.android.app.wipermedia.youtube;

import android.content.Context;

import com.ralvera.Titled;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

public enum YoutubePlayList implements Titled {

	JUST_RELEASED(R.string.just_released, "PLrEnWoR732-D67iteOI6DPdJH1opjAuJt", "UCF0pVplsI8R5kcAqgtoRqoA"),
	NEWMUSIC(R.string.new_music_this_week, "PLFgquLnL59alW3xmYiWRaoz0oM3H17Lth", "UC-9-kyTW8ZkZNDHQJ6FgpwQ"),
	MOST_POPULAR(R.string.most_popular, "PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI", "UC-9-kyTW8ZkZNDHQJ6FgpwQ"),
	;

	/**
	 * A single shared channel ID, separate from the per-constant ChannelID each playlist carries.
	 */
	public static final String CHANNEL_ID = "UCF0pVplsI8R5kcAqgtoRqoA";


	private final int label;
	private final String ID;
	private final String ChannelID;

	private YoutubePlayList(int label, String playListID, String channelID) {
		this.label = label;
		this.ID = playListID;
		this.ChannelID = channelID;
	}

	public final String getChannelID() {
		return ChannelID;
	}

	@Override
	public final String getID() {
		return ID;
	}

	@Override
	public final int getIconID() {
		return 0;
	}

	public final int getLabel() {
		return label;
	}

	@Override
	public final String getTitle() {
		final Context context = WiperApplication.getInstance();
		return context.getString(label);
	}

}
