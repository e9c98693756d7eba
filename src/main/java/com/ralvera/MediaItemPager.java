/*
 * Pages a playlist's tracks from the server into a PlaylistItemCache. fetchPage sends a GetTracks
 * request around an anchor with newer and older limits and converts the reply to MediaItems.
 * PageLoader then stores them and reports the page's borders back to the ResourceFetchable base
 * class. Whether a page replaces the cached items or is appended depends on the inherited loaded
 * flag. fetchAllOlder chains older-page fetches until hasOlder turns false.
 */
package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.AbstractFetchable;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class MediaItemPager extends ResourceFetchable {
    /**
     * Stateless, so one shared instance serves every pager.
     */
    public static final Function<MediaItemPager, Long> idExtractor = new PlaylistIdExtractor();
    public final Playlist2 data;
    public final PlaylistItemCache storage;
    /**
     * Both checks are inner instances so they can call back into this pager's hasOlder/fetchOlder
     * and hasNewer/fetchNewer.
     */
    private final OlderPageCheck olderCheckCall = new OlderPageCheck();
    private final NewerPageCheck newerCheckCall = new NewerPageCheck();
    private final SynchronizedExecutor olderCheck = SynchronizedExecutor.create();
    final PlaylistRequester playlistRequester;

    public MediaItemPager(final WiperClientApi connection, final Playlist2 data,
                          final PlaylistItemCache storage, final PlaylistRequester playlistRequester) {
        super(connection, 50);
        // All three collaborators are required, and a null is rejected here rather than in a later
        // asynchronous callback.
        this.storage = Preconditions.checkNotNull(storage);
        this.playlistRequester = Preconditions.checkNotNull(playlistRequester);
        this.data = Preconditions.checkNotNull(data);
    }

    private ListenableFuture<? extends AbstractFetchable.Borders<FlakeId>> fetchPage(
            final LenientAnchor anchor, final int newerLimit, final int olderLimit) {
        final PlaylistRequester requester = this.playlistRequester;
        final Playlist2 playlistData = this.data;
        // When disconnected, no request is sent and a failed future is returned, so PageLoader
        // does not run and the cache is left as it was. tracksExtractor turns the GetTracks result
        // into a List<MediaItem> before PageLoader sees it.
        return Futures.transform(requester.connection.isConnected()
                                 ? Futures.transform(requester.connection.executeRequest(new GetTracks.Request(
                                         playlistData.ID, anchor, newerLimit, olderLimit)),
                                         PlaylistRequester.tracksExtractor)
                                 : Futures.failed(),
                                 new PageLoader(anchor, newerLimit, olderLimit));
    }

    @Override
    protected final ListenableFuture<? extends AbstractFetchable.Borders<?>> fetchPage(
            final Anchor anchor, final int newerLimit, final int olderLimit) {
        // Any other Anchor is rebuilt as a LenientAnchor from its string form, so both overloads
        // end in the same request path. PageLoader compares these same string forms against OLDEST
        // and NEWEST.
        return (anchor instanceof LenientAnchor)
               ? this.fetchPage((LenientAnchor) anchor, newerLimit, olderLimit)
               : this.fetchPage(LenientAnchor.of(anchor.toString()), newerLimit, olderLimit);
    }

    @Override
    protected final boolean shouldMoveBorder(Comparable id, final Comparable baseId,
                                             final AbstractFetchable.BorderType currentBorder) {
        // The cast throws ClassCastException for an id that isn't a FlakeId. Otherwise the border
        // moves for any non-null id, whatever baseId and currentBorder are.
        id = (FlakeId) id;
        return (null != id);
    }

    public final long getPlaylistId() {
        return this.data.ID;
    }

    public final ListenableFuture<Boolean> fetchAllOlder() {
        // Fetches one older page, then lets OlderPageCheck keep fetching until hasOlder is false,
        // completing with true.
        return Futures.transformAsync(this.fetchOlder(), this.olderCheckCall);
    }

    /**
     * Matches pagers whose playlist ID is in the given set. The set is kept as passed, so later
     * changes to it change what matches.
     */
    public static final class PlaylistIdFilter implements Predicate<MediaItemPager> {
        private final Set<Long> ids;

        public PlaylistIdFilter(final Set<Long> ids) {
            this.ids = ids;
        }

        @Override
        public final boolean apply(final MediaItemPager input) {
            return this.ids.contains(input.getPlaylistId());
        }
    }

    static final class PlaylistIdExtractor implements Function<MediaItemPager, Long> {
        private PlaylistIdExtractor() {
        }

        @Override
        public final Long apply(final MediaItemPager input) {
            return input.getPlaylistId();
        }
    }

    /**
     * Recursive step that ignores its input: while hasNewer reports more, it fetches the next
     * newer page and reapplies itself to that result. It completes with true once nothing newer
     * remains.
     */
    final class NewerPageCheck implements AsyncFunction<Object, Boolean> {
        private NewerPageCheck() {
        }

        @Override
        public final ListenableFuture<Boolean> apply(@Nonnull final Object input) {
            return MediaItemPager.this.hasNewer()
                   ? Futures.transformAsync(MediaItemPager.this.fetchNewer(), this)
                   : Futures.immediateFuture(Boolean.valueOf(true));
        }
    }

    /**
     * Same loop as NewerPageCheck, in the older direction; fetchAllOlder starts it.
     */
    final class OlderPageCheck implements AsyncFunction<Object, Boolean> {
        private OlderPageCheck() {
        }

        @Override
        public final ListenableFuture<Boolean> apply(@Nonnull final Object input) {
            return MediaItemPager.this.hasOlder()
                   ? Futures.transformAsync(MediaItemPager.this.fetchOlder(), this)
                   : Futures.immediateFuture(Boolean.valueOf(true));
        }
    }

    /**
     * Border IDs derived from one loaded page; a null side means PageLoader derived no border for
     * that direction.
     */
    static final class PageBounds implements AbstractFetchable.Borders {
        private final LenientAnchor olderId;
        private final LenientAnchor newerId;

        /**
         * The listed names follow parameter order, newer first.
         */
        @ConstructorProperties({"newerID", "olderID"})
        public PageBounds(final LenientAnchor newerId, final LenientAnchor olderId) {
            this.newerId = newerId;
            this.olderId = olderId;
        }

        @Override
        public final Object getNewerID() {
            return this.newerId;
        }

        @Override
        public final Object getOlderID() {
            return this.olderId;
        }
    }

    /**
     * Runs on each fetched page: it caches the items, then computes the page's borders from the
     * anchor and the requested limits.
     */
    final class PageLoader implements Function<List<MediaItem>, AbstractFetchable.Borders> {

        private final LenientAnchor anchor;
        private final int newerLimit;
        private final int olderLimit;

        public PageLoader(final LenientAnchor anchor, final int newerLimit, final int olderLimit) {
            this.anchor = anchor;
            this.newerLimit = newerLimit;
            this.olderLimit = olderLimit;
        }

        @Override
        public final AbstractFetchable.Borders apply(final List<MediaItem> rawItems) {
            // An empty page leaves the cache untouched. Until the pager is marked loaded, a page
            // replaces whatever the cache held; after that, pages are appended.
            if (!rawItems.isEmpty()) {
                if (MediaItemPager.this.loaded.get()) {
                    MediaItemPager.this.storage.addAll(rawItems);
                } else {
                    MediaItemPager.this.storage.replaceAll(rawItems);
                }
            }

            final String anchor = this.anchor.toString();
            // Counts how many items are treated as older. It is 0 when the anchor is OLDEST or no
            // older items were requested, and size - 1 when the anchor is NEWEST or no newer items
            // were requested. Otherwise it is -1, which yields no borders.
            final int maxAllowedOlders = ((StringUtils2.equals(anchor, Anchor.OLDEST.toString())) || (this.olderLimit == 0))
                                         ? 0
                                         : (StringUtils2.equals(anchor, Anchor.NEWEST.toString())
                                            || (this.newerLimit == 0))
                                           ? rawItems.size() - 1
                                           : -1;
            final AbstractFetchable.Borders borders;
            if (maxAllowedOlders >= 0) {
                final int olderItems = rawItems.size() - maxAllowedOlders;
                // Example: anchor NEWEST, olderLimit 50, newerLimit 0 and 52 items give
                // maxAllowedOlders 51. Since 51 - 1 == 50, the newer border is the first item's
                // ID. olderItems is 1, not 0, so the older border is null.
                final LenientAnchor loadedNewerId = ((maxAllowedOlders - 1) == this.olderLimit)
                                                    ? LenientAnchor.of(rawItems.get(0).getID())
                                                    : null;
                // Example: anchor OLDEST, newerLimit 50 and 50 items give maxAllowedOlders 0 and
                // olderItems 50. The older border is therefore the last item's ID.
                final LenientAnchor loadedOlderId = (olderItems == this.newerLimit)
                                                    ? LenientAnchor.of(rawItems.get(rawItems.size() - 1).getID())
                                                    : null;
                borders = new PageBounds(loadedNewerId, loadedOlderId);
            } else {
                // Reached for a middle anchor with both limits non-zero, or for an empty NEWEST
                // page, where size - 1 is -1.
                borders = new PageBounds(null, null);
            }
            return borders;
        }
    }
}
