/*
 * Lists Titled genres in MusicGenreItemView rows, with no filtering, since the predicate always
 * passes. Each row is bound with the player's current item and playing flag. The constructor
 * subscribes observer to playerState, so each delivered state change refreshes every visible row.
 */
package com.ralvera;

import org.apache.commons.lang3.tuple.Pair;
import com.ralvera.client.media.MediaItem;
import com.google.common.base.Optional;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.music.view.MusicGenreItemView;

public final class GenreAdapter extends FilterableListAdapter<Titled> {

    /**
     * Calls notifyDataSetChanged on each PlayerState delivery, which rebinds the rows with fresh
     * player data.
     */
    public final ChangeListener observer = new ChangeListener();
    public final PlayerState playerState;

    public GenreAdapter(PlayerState playerState, ImmutableList<? extends Titled> source) {
        // A null source fails immediately; every genre matches any filter text.
        super(ImmutableList.<Titled>copyOf(Preconditions.checkNotNull(source)), Predicates.<Pair<Titled, CharSequence>>alwaysTrue());
        this.playerState = playerState;
        playerState.addObserver(observer);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicGenreItemView itemView;
        if (convertView == null) {
            itemView = MusicGenreItemView.create(parent.getContext());
        } else {
            // Assumes recycled views came from this adapter, so each one is a MusicGenreItemView.
            itemView = (MusicGenreItemView) convertView;
        }
        // Read at bind time, so every rebind shows the latest player state.
        Optional<MediaItem> currentItem = playerState.getCurrentItem();
        boolean playing = playerState.isPlaying();
        Titled genre = getItem(position);
        itemView.bind(genre, currentItem, playing);
        return itemView;
    }

    final class ChangeListener extends ValueListener<PlayerState> {
        @Override
        protected final void deliver(PlayerState value) {
            notifyDataSetChanged();
        }
    }
}
