package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.media.MediaItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistCursorTest {
    private final List<String> resolved = new ArrayList<>();
    private final MediaItemResolver resolver = new MediaItemResolver() {
        @Override
        public ListenableFuture<? extends MediaItem> resolve(MediaItem item) {
            resolved.add(item.getID());
            return Futures.immediateFuture(item);
        }
    };

    private static List<MediaItem> tracks(String... ids) {
        final List<MediaItem> items = new ArrayList<>();
        for (String id : ids) {
            final MediaItem item = new MediaItem();
            item.setID(id);
            item.setSource(MediaItem.Source.YOUTUBE);
            items.add(item);
        }
        return items;
    }

    @Test
    public void nextAndPreviousLoadTheNeighbourTrackAndWrapOnlyWithRepeat() throws Exception {
        final PlaylistCursor cursor = new PlaylistCursor(tracks("a", "b", "c"), 2, false, false, resolver);

        assertFalse(PlaylistCursors.CAN_MOVE_FORWARD.apply(cursor));
        assertEquals("b", PlaylistCursor.MOVE_BACK.apply(cursor).get().getID());

        cursor.repeat = true;
        PlaylistCursor.MOVE_FORWARD.apply(cursor);
        assertTrue(PlaylistCursors.CAN_MOVE_FORWARD.apply(cursor));
        assertEquals("a", PlaylistCursor.MOVE_FORWARD.apply(cursor).get().getID());
        assertEquals("c", PlaylistCursor.MOVE_BACK.apply(cursor).get().getID());
        assertEquals(ImmutableList.of("b", "c", "a", "c"), resolved);
    }

    @Test
    public void shuffleStartsWithTheChosenTrackAndPlaysEachTrackOnce() {
        final PlaylistCursor cursor = new PlaylistCursor(tracks("a", "b", "c", "d", "e"), 3, true, false, resolver);
        final Set<String> played = new HashSet<>();
        played.add(cursor.getCurrent().get().getID());
        assertEquals("d", cursor.getCurrent().get().getID());
        while (cursor.canMoveForward()) {
            PlaylistCursor.MOVE_FORWARD.apply(cursor);
            assertTrue(played.add(cursor.getCurrent().get().getID()));
        }
        assertEquals(5, played.size());
    }
}
