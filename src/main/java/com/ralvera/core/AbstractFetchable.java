/*
 * Keeps the older and newer borders of a paged fetch that runs both ways over a WiperClientApi
 * source. fetchNewer and flush ask the subclass to turn the current border into a page. They fetch
 * that page through fetchPage and pass the result's borders to BorderUpdater, which sets the
 * stored borders or widens them. These paths share the loaded flag and both borders. After
 * loading, a null border means there are no further pages in that direction, and hasNewer and
 * isDirty read it that way.
 */
package com.ralvera.core;

import com.ralvera.ArgumentChecks;
import com.ralvera.FlakeId;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.SyncStatus;

import java.util.concurrent.atomic.AtomicBoolean;
import javax.annotation.Nullable;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.WiperClientApi;

public abstract class AbstractFetchable<T, U extends Comparable<U>> implements SyncStatus {
  public final AtomicBoolean loaded = new AtomicBoolean();
  U olderBorder;
  U newerBorder;
  public final WiperClientApi source;
  private final int pageSize;
  public final BorderUpdater borderUpdater = new BorderUpdater();

  public AbstractFetchable(WiperClientApi source, int pageSize) {
    this.source = ArgumentChecks.notNull(source);
    // Page size must be at least 1.
    ArgumentChecks.inclusiveBetween(1, Integer.MAX_VALUE, pageSize);
    this.pageSize = pageSize;
  }

  public final void reset() {
    loaded.set(false);
    olderBorder = null;
    newerBorder = null;
  }

  public abstract ListenableFuture<? extends Borders<U>> fetchPage(T page, int beforeCount, int afterCount);

  public abstract T toNewerPage(U newerBorder);

  // Takes the first loaded page's borders as they are, later pages only widen them
  public final class BorderUpdater implements Function<Borders<U>, Void> {

    @Override
    public final Void apply(@Nullable Borders<U> borders) {
      final U olderID = borders.getOlderID();
      final U newerID = borders.getNewerID();

      // compareAndSet lets exactly one result take the first-page branch, and every later result
      // goes through shouldMoveBorder.
      if (loaded.compareAndSet(false, true)) {
        olderBorder = olderID;
        newerBorder = newerID;
      } else {
        if (shouldMoveBorder(olderBorder, olderID, BorderType.OLDER)) {
          olderBorder = olderID;
        }

        if (shouldMoveBorder(newerBorder, newerID, BorderType.NEWER)) {
          newerBorder = newerID;
        }
      }

      return GeneralUtils.nullVoid;
    }
  }

  public boolean shouldMoveBorder(U current, U afterLoadedBorder, BorderType type) {
    // A border that is already null stays null, and a null loaded border then clears the current
    // one. For OLDER with current 50 and loaded 30, compareTo is positive, so the border moves to
    // 30.
    if (current == null) return false;

    if (afterLoadedBorder == null) return true;

    final int compareResult = current.compareTo(afterLoadedBorder);
    return (compareResult < 0 && type == BorderType.NEWER) ||
        (compareResult > 0 && type == BorderType.OLDER);
  }

  public abstract T toOlderPage(U olderBorder);

  // SyncStatus

  @Override
  public final boolean isDirty() {
    // True until the first load, then for as long as older pages remain.
    return ! loaded.get() || olderBorder != null;
  }

  @Override
  public final boolean isReady() {
    return loaded.get();
  }

  public boolean hasNewer() {
    return ! loaded.get() || newerBorder != null;
  }

  public ListenableFuture<Void> fetchNewer() {
    return Futures.transform(fetchPage(toNewerPage(newerBorder), 0, pageSize), borderUpdater);
  }

  @Override
  public ListenableFuture<Void> flush() {
    // Asks for pageSize items before the older border and none after it, the mirror of fetchNewer.
    return Futures.transform(fetchPage(toOlderPage(olderBorder), pageSize, 0), borderUpdater);
  }

  public enum BorderType {
    OLDER, NEWER
  }

  /** A fetched page that tells its borders as FlakeIds. */
  public interface BorderedResult extends Borders<FlakeId> {
  }

  public interface Borders<U> {

    U getOlderID();

    U getNewerID();
  }
}
