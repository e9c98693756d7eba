/*
 * Row for one genre channel. It bolds the title and shows the equalizer while the current track's
 * channel id equals the bound channel's id, and it animates only while the player is playing.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.utils.Android;
import com.ralvera.client.media.MediaItem;
import com.ralvera.youtube.YoutubeChannel;

import org.apache.commons.lang3.StringUtils;

public class GenreItemView extends EqualizerItemView {

    public static GenreItemView create(Context context) {
        return GenreItemView_.build(context);
    }

    private YoutubeChannel musicGenre;

    /**
     * This field hides the parent's field of the same name. The parent never reads its own title,
     * so this one is the one in use.
     */
    protected TextView title;

    public GenreItemView(Context context) {
        super(context, R.anim.equalizer_black);
    }

    public void bind(YoutubeChannel musicGenres) {
        this.musicGenre = musicGenres;
        title.setText(musicGenres.getTitle());
        this.setTag(musicGenres);

        // Refreshes at once, so the marker matches the new channel without waiting for a player
        // notification.
        update(player);
    }

    @Override
    protected void update(ObservableMediaPlayer player) {
        MediaItem currentTrack = player.getCurrentTrack();

        if ((currentTrack != null) && StringUtils.equals(currentTrack.getChannelId(), musicGenre.getID())) {
            Android.setViewVisible(equalizer, true);
            animateEqualizer(player.isPlaying());

            title.setTypeface(null, Typeface.BOLD);
        } else {
            Android.setViewVisible(equalizer, false);
            animateEqualizer(false);

            title.setTypeface(null, Typeface.NORMAL);
        }
    }
}
