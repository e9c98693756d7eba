/*
 * Lists fixed music genres, each pairing a title string resource and an icon drawable with a
 * YouTube playlist ID and a channel ID, so screens can show and load a genre from one constant.
 * The title is looked up through the application context on each getTitle call, while getLabel and
 * getIconID hand back raw resource IDs for the caller to resolve. getID returns the playlist ID
 * passed to the constructor, and getChannelID returns the channel ID.
 */
package com.ralvera.android.app.wipermedia.youtube;

import android.content.Context;

import com.ralvera.Titled;
import com.ralvera.youtube.YoutubeChannel;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

public enum MusicGenre implements Titled, YoutubeChannel {

	/**
	 * Arguments are label, icon, playlist ID, then channel ID; in every constant here the last two
	 * strings are the same, so getID and getChannelID return equal values.
	 */
	ALTERNATIVE(R.string.alternative, R.drawable.ic_channel_alternative, "UCHtUkBSmt4d92XP8q17JC3w", "UCHtUkBSmt4d92XP8q17JC3w"),
	BLUES(R.string.blues, R.drawable.ic_channel_blues, "UCYlU_M1PLtYZ6qTfKIUlxLQ", "UCYlU_M1PLtYZ6qTfKIUlxLQ"),
	CLASSICS(R.string.classics, R.drawable.ic_channel_classical, "UCLwMU2tKAlCoMSbGQDuiMSg", "UCLwMU2tKAlCoMSbGQDuiMSg"),
	COUNTRY(R.string.country, R.drawable.ic_channel_country, "UClYMFaf6IdjQnZmsnw9N1hQ", "UClYMFaf6IdjQnZmsnw9N1hQ"),
	ELECTRONIC(R.string.electronic, R.drawable.ic_channel_electronic, "UCCIPrrom6DIftcrInjeMvsQ", "UCCIPrrom6DIftcrInjeMvsQ"),
	FOLK(R.string.folk, R.drawable.ic_channel_folk, "UC9GxgUzRt2qUIII3tSSRjwQ", "UC9GxgUzRt2qUIII3tSSRjwQ"),
	JAZZ(R.string.jazz, R.drawable.ic_channel_jazz, "UC7KZmdQxhcajZSEFLJr3gCg", "UC7KZmdQxhcajZSEFLJr3gCg"),
	METAL(R.string.metal, R.drawable.ic_channel_metal, "UCSkJDgBGvNOEXSQl4YNjDtQ", "UCSkJDgBGvNOEXSQl4YNjDtQ"),
	NEW_AGE(R.string.new_age, R.drawable.ic_channel_new_age, "UCfqBDMEJrevX2_2XBUSxAqg", "UCfqBDMEJrevX2_2XBUSxAqg"),
	POP(R.string.pop, R.drawable.ic_channel_pop, "UCE80FOXpJydkkMo-BYoJdEg", "UCE80FOXpJydkkMo-BYoJdEg"),
	RAP(R.string.rap_hip_hop, R.drawable.ic_channel_rap, "UCUnSTiCHiHgZA9NQUG6lZkQ", "UCUnSTiCHiHgZA9NQUG6lZkQ"),
	REGGAE(R.string.reggae, R.drawable.ic_channel_reggae, "UCEdvzYtzTH_FFpB3VRjFV6Q", "UCEdvzYtzTH_FFpB3VRjFV6Q"),
	RNB(R.string.rnb, R.drawable.ic_channel_rnb, "UCvwDeZSN2oUHlLWYRLvKceA", "UCvwDeZSN2oUHlLWYRLvKceA"),
	ROCK(R.string.rock, R.drawable.ic_channel_rock, "UCRZoK7sezr5KRjk7BBjmH6w", "UCRZoK7sezr5KRjk7BBjmH6w"),
	SOUNDTRACK(R.string.soundtrack, R.drawable.ic_channel_soundtrack, "UCohlnmwyV9zg0XxLgCxF7og", "UCohlnmwyV9zg0XxLgCxF7og"),
	;

	private final int label;
	private final int iconID;
	private final String ID;
	private final String ChannelID;

	/**
	 * The third argument is stored as ID and is what getID returns.
	 */
	private MusicGenre(int label, int iconID, String playListID, String channelID) {
		this.label = label;
		this.iconID = iconID;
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
		return iconID;
	}

	/**
	 * Returns the string resource ID itself; getTitle is the method that turns it into text.
	 */
	public final int getLabel() {
		return label;
	}

	@Override
	public final String getTitle() {
		// Resolved from the application context at each call rather than cached, so the
		// application instance must already exist.
		final Context context = WiperApplication.getInstance();
		return context.getString(label);
	}

}
