/*
 * Keeps a size-limited, least-recently-used cache of video players keyed by URI and warms players
 * for the positions next to the current one in a URI list. Callers fill uris and then call
 * setCurrentIndex. That call finds or creates the current player. Once the current player is
 * prepared, preloadNeighbors creates or prepares the player one position either side, but only on
 * a connected Wi-Fi network. Cache capacity comes from the device memory class. A player removed
 * from the cache is released unless it is listed in activePlayers. A player error drops its URI so
 * a fresh player is built next time.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import com.google.common.base.Supplier;
import com.google.common.base.Preconditions;
import android.util.LruCache;
import android.content.Context;
import android.net.Uri;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.ralvera.AndroidHelpers;
import com.ralvera.ExtendedVideoPlayer;
import com.ralvera.Loggers;
import com.ralvera.Markers;
import com.ralvera.PlayerListenerRegistry;
import com.ralvera.ValueSupplier;
import com.ralvera.VersionUtils;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.system.NetworkingMonitor;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.ExoPlayerTextureVideoView;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class VideoViewPlayerManager
{
  public static final Logger LOG = Loggers.getLogger(VideoViewPlayerManager.class, Markers.player);

  /**
   * Static, so these counters are shared by every manager instance; they feed only the statistics
   * debug line in setCurrentIndex.
   */
  private static int cacheRequestCount;
  private static int cacheHitCount;
  private static int preparedCount;

  /**
   * Callers keep this list current; the cache's removal hook skips releasing any player found
   * here, so a player still on screen is not suspended when evicted.
   */
  public final static List<ExtendedVideoPlayer> activePlayers = new ArrayList<>();

  public static ExtendedVideoPlayer createPlayer(final Context context)
  {
    // Uses the application context, so a cached player never keeps the passed context, such as an
    // activity, referenced.
    return (ExtendedVideoPlayer) (VersionUtils.isExoPlayerSupported() ? new ExoPlayerTextureVideoView(context.getApplicationContext())
                                                                      : new TextureVideoView(context.getApplicationContext()));
  }

  /**
   * Listeners are cleared before suspending, so a released player can no longer trigger neighbor
   * preloading or error handling in a manager.
   */
  public static void releasePlayer(final ExtendedVideoPlayer player)
  {
    player.clearPreparedListeners();
    player.setOnErrorListener(null);
    player.suspend();
  }

  enum Direction
  {
    backward, forward
  }

  /**
   * Memoized, so the cache is built on the first getCache call and its capacity is fixed from then
   * on.
   */
  private final Supplier<LruCache<Uri, ExtendedVideoPlayer>> cacheSupplier = Suppliers.memoize(new ValueSupplier<LruCache<Uri, ExtendedVideoPlayer>>()
  {
    @Override
    public LruCache<Uri, ExtendedVideoPlayer> compute()
    {
      final int cacheSize = getMaxCacheSize();
      LOG.info("max players in the cache: {}", cacheSize);

      return new LruCache<Uri, ExtendedVideoPlayer>(cacheSize)
      {
        @Override
        protected void entryRemoved(final boolean evicted, final Uri uri, final ExtendedVideoPlayer oldValue, final ExtendedVideoPlayer newValue)
        {
          // Runs for eviction, for an explicit remove (see PlayerErrorListener) and when put
          // replaces an existing entry.
          super.entryRemoved(evicted, uri, oldValue, newValue);

          if (activePlayers.indexOf(oldValue) == -1)
          {
            LOG.debug("player currently is not used, destroy player. {}", oldValue);
            releasePlayer(oldValue);
          }
          else
          {
            LOG.debug("player is in use, just remove from the cache. {}", oldValue);
          }
        }
      };
    }
  });

  /**
   * The memory class is read once and reused for every later getMaxCacheSize call.
   */
  private final Supplier<Integer> maxCacheSupplier = Suppliers.memoize(new ValueSupplier<Integer>()
  {
    @Override
    public Integer compute()
    {
      return AndroidHelpers.getMemoryClass(WiperApplication.getInstance());
    }
  });

  /**
   * Replacing this list leaves currentIndex and the cache untouched; setCurrentIndex checks
   * positions against its size.
   */
  public ImmutableList<Uri> uris = ImmutableList.of();

  /**
   * -1 means nothing is selected yet; preloadNeighbors does nothing until a position is set.
   */
  public int currentIndex = -1;
  private Direction direction = Direction.forward;

  private void preloadNeighbors(final Context context)
  {
    if (currentIndex == -1)
    {
      return;
    }

    // Off Wi-Fi the limit stays 0, which makes end equal currentIndex and start equal
    // currentIndex, so neither loop runs.
    int offscreenPageLimit = 0;
    if (NetworkingMonitor.isConnected(context))
    {
      if (NetworkingMonitor.isWifi(context))
      {
        offscreenPageLimit = 1;
      }
    }

    // With 5 URIs, currentIndex 4 and Wi-Fi, start is 3 and end is min(4, 5) = 4, so only index 3
    // is loaded.
    final int offscreenStart = Math.max(0, currentIndex - offscreenPageLimit);
    final int offscreenEnd = Math.max(0, Math.min(uris.size() - 1, currentIndex + offscreenPageLimit));
    LOG.debug("offscreen limit: {}{}, start: {}, end: {}", offscreenPageLimit, offscreenPageLimit == 1 ? "(wifi)" : "", offscreenStart, offscreenEnd);

    // The neighbor in the direction of travel is created first, so it gets a cache slot ahead of
    // the one behind.
    if (direction == Direction.forward)
    {
      preloadForward(context, offscreenEnd);
      preloadBackward(context, offscreenStart);
    }
    else
    {
      preloadBackward(context, offscreenStart);
      preloadForward(context, offscreenEnd);
    }
  }

  private void cacheVideoView(final Context context, final int videoPos)
  {
    Preconditions.checkElementIndex(videoPos, uris.size());
    final Uri cacheUri = uris.get(videoPos);
    LOG.debug("add to cache uri: {}", cacheUri);

    // Uri.EMPTY marks a position without a video; no player is made for it.
    if (cacheUri.equals(Uri.EMPTY))
    {
      return;
    }

    ExtendedVideoPlayer player = getCache().get(cacheUri);

    if (player == null)
    {
      player = createPlayer(context);

      // The prepared listener keeps the list index at creation time; it later triggers preloading
      // only if that index has become current.
      getCache().put(cacheUri, player);
      player.setOnPreparedListener(new PreparedListener(videoPos));
      player.setOnErrorListener(new PlayerErrorListener(cacheUri));
      player.setVideoURI(cacheUri, VideoSource.Type.Direct);
    }
    else
    {
      // A cached player whose getCurrentState() is 0 is started at 0 and paused at once, so it
      // gets prepared without playing.
      if (shouldPreload() && player.getCurrentState() == 0)
      {
        LOG.info("player is in the cache, prepare player. {}", player);

        player.resumeAt(0);
        player.pause();
      }
    }
  }

  public static boolean shouldPreload()
  {
    return VersionUtils.isExoPlayerSupported() && !VersionUtils.isPreloadDisabled();
  }

  private void preloadBackward(final Context context, final int offscreenStart)
  {
    // Walks outward from the nearest neighbor.
    for(int i = currentIndex - 1; i >= offscreenStart ; --i)
    {
      cacheVideoView(context, i);
    }
  }

  private void preloadForward(final Context context, final int offscreenEnd)
  {
    for(int i = currentIndex + 1; i <= offscreenEnd ; ++i)
    {
      cacheVideoView(context, i);
    }
  }

  final class PreparedListener implements PlayerListenerRegistry.PreparedListener
  {
    private final int index;

    public PreparedListener(final int index)
    {
      this.index = index;
    }

    @Override
    public void onPrepared(final ExtendedVideoPlayer player)
    {
      // Only the current position preloads neighbors, so a prepared neighbor does not cascade the
      // preload further out.
      final boolean isCurrent = index == currentIndex;
      LOG.debug("video view is prepared ({}), {}", isCurrent ? "current" : "not current", player);

      if (isCurrent)
      {
        preloadNeighbors(player.getView().getContext());
      }
    }
  }

  final class PlayerErrorListener implements PlayerListenerRegistry.ErrorListener
  {
    private final Uri uri;

    public PlayerErrorListener(final Uri cacheUri)
    {
      uri = cacheUri;
    }

    @Override
    public boolean onError(final int what, final int extra)
    {
      LOG.debug("Error in the player, uri: {}", uri);
      // Removal goes through entryRemoved, which releases the player unless it is in
      // activePlayers.
      getCache().remove(uri);

      return false;
    }
  }

  final int getMaxCacheSize()
  {
    // One cache slot for each 64 units of memory class. A class of 192 gives 3 players; a class
    // below 64 still gives 1.
    return Math.max(1, maxCacheSupplier.get() / 64);
  }

  public final LruCache<Uri, ExtendedVideoPlayer> getCache()
  {
    return cacheSupplier.get();
  }

  /**
   * Makes the given position current and prepares the players around it.
   *
   * @param context
   * @param pos
   */
  public final void setCurrentIndex(final Context context, final int pos)
  {
    Preconditions.checkElementIndex(pos, uris.size());

    // The first selection or any move to the same or a higher position counts as forward; going
    // from 3 to 2 gives backward.
    direction = currentIndex == -1 || pos >= currentIndex ? Direction.forward : Direction.backward;
    currentIndex = pos;

    final Uri uri = uris.get(currentIndex);
    LOG.debug("old pos: {}, new current pos: {}, uri: {}", currentIndex, pos, uri);

    // With no video at this position there is nothing to wait for, so neighbors are preloaded
    // immediately.
    if (uri.equals(Uri.EMPTY))
    {
      preloadNeighbors(context);
    }
    else
    {
      ++cacheRequestCount;
      final ExtendedVideoPlayer player = getCache().get(uri);

      // On a miss, neighbors are loaded later by the new player's prepared callback rather than
      // here.
      if (player == null)
      {
        LOG.debug("Video view was not found in the cache for uri {}, add view", uri);
        cacheVideoView(context, currentIndex);
      }
      else
      {
        ++cacheHitCount;

        // A cached player that is not yet prepared preloads nothing here; its own listener does so
        // once prepared, provided its index is this position.
        if (player.isPrepared())
        {
          ++preparedCount;
          preloadNeighbors(context);
        }
      }
    }

    LOG.debug("statistic {}/{} from cache ({} were prepared)", cacheHitCount, cacheRequestCount, preparedCount);
  }

  /**
   * True once the memory class reaches 128.
   */
  public final boolean hasMultipleCacheSlots()
  {
    return getMaxCacheSize() > 1;
  }
}
