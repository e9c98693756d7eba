/*
 * Base screen that lists videos, either to play them or, in selection mode, to pick some and
 * return them to the caller. onCreate reads the selection extras, builds a PlaylistController that
 * reports to this activity and gets the shared player state. Subclasses bind views, call setupList
 * and implement loadItems and getMode. onPlaylistLoaded swaps in a new adapter, reapplies
 * preselected ids and attaches ItemCountObserver, which keeps the share button and empty view
 * current. finishWithSelection returns the selected items as the activity result.
 */
package com.ralvera.android.ui.music;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.UiUtils;
import com.ralvera.ChannelInfo;
import com.ralvera.CollectionUtils;
import com.ralvera.ArrayUtils;
import com.ralvera.ListBindingHandle;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayerState;
import com.ralvera.PlayerTrackingController;
import com.ralvera.PlaylistController;
import com.ralvera.ViewUtils;
import com.ralvera.YoutubeVideoAdapter;
import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.client.media.MediaItem;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class YoutubeActivity extends WiperActivity implements PlaylistController.Listener {

  private static final Logger LOG = LoggerFactory.getLogger(YoutubeActivity.class);

  /**
   * Attached to each new adapter and detached before it is replaced, so only the current adapter
   * updates the share button.
   */
  protected final ItemCountObserver itemCountObserver = new ItemCountObserver();

  protected PlaylistController playbackController;
  protected PlayerState playerStateModel;
  protected EndlessLoadingListView loadingList;
  protected EmptyFilterView emptyView;

  protected boolean selectionMode;
  /**
   * Count of selections made outside this list, from "selectedLocalCount"; it is added to the
   * adapter's count in the button label.
   */
  private int localCount;
  /**
   * Absent when the intent carries no "selectedItems" set.
   */
  private Optional<Set<String>> selectedItemIds = Optional.absent();

  protected ListView listView;
  protected Button shareButton;
  protected RelativeLayout parentLayout;

  protected YoutubeVideoAdapter adapter;
  private ListBindingHandle listViewBinding;

  /**
   * Needs listView assigned. With preselected ids the button shows at once, before any list loads:
   * localCount 2 plus 3 ids gives 5.
   */
  protected void setupList() {
    listViewBinding = ListBindingHandle.bind(listView);
    if (selectedItemIds.isPresent()) {
      updateShareButton(localCount + selectedItemIds.get().size());
    }
  }

  /**
   * A count of 0 hides the button. The plural form is chosen by count and count is also the format
   * argument, so 1 picks the singular string.
   */
  private void updateShareButton(int count) {
    // Keep the button above the persistent player while it is shown.
    if (!MediaPlayerState.IDLE.equals(playerStateModel.getPlayerState()) && !MediaPlayerState.ERROR.equals(playerStateModel.getPlayerState())) {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
      layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.persistent_player_height));
      shareButton.setLayoutParams(layoutParams);
    }

    // The margin step applies only while the player is neither idle nor in error.
    ViewUtils.setVisibleOrGone(shareButton, count > 0);
    shareButton.setText(getResources().getQuantityString(R.plurals.share_tracks, count, count));
  }

  protected abstract void loadItems();

  protected abstract IOMode getMode();

  protected final void reload() {
    loadItems();
  }

  /**
   * The observer is detached before clear so clearing does not reach ItemCountObserver.
   */
  private void unregisterAdapter() {
    if (adapter != null) {
      adapter.unregisterDataSetObserver(itemCountObserver);
      adapter.clear();
    }
  }

  @Override
  public void onBackPressed() {
    finishWithSelection(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    selectionMode = intent.getBooleanExtra("selectionMode", false);
    localCount = intent.getIntExtra("selectedLocalCount", 0);
    // Defaults above are: not in selection mode, zero local count. A "selectedItems" extra that is
    // not a Set throws ClassCastException here.
    selectedItemIds = Optional.fromNullable((Set<String>) intent.getSerializableExtra("selectedItems"));

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeAsUpIndicator(R.drawable.ic_music_white);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // Built on the application context, with this activity as its listener, so loads report back
    // through onLoading and onPlaylistLoaded.
    playbackController = new PlaylistController(getApplicationContext());
    playbackController.addListener(YoutubeActivity.this);
    playerStateModel = PlayerTrackingController.getInstance(getApplicationContext());
  }

  @Override
  protected void onDestroy() {
    // Requires setupList to have run, since listViewBinding is assigned only there.
    listViewBinding.release();
    loadingList.requestObserver.clear();
    unregisterAdapter();
    super.onDestroy();
  }

  @Override
  public final void onLoading() {
    ViewUtils.setVisibleOrGone(loadingList, true);
  }

  @Override
  public final void onPlaylistLoaded(Optional<ChannelInfo> info) {
    // An absent info leaves the current adapter and list as they are.
    for (ChannelInfo channelInfo : info.asSet()) {
      unregisterAdapter();
      adapter = YoutubeVideoAdapter.create(channelInfo, playerStateModel, getMode(), selectionMode);
      // Preselected ids are applied only in selection mode, before the observer is attached, so
      // these toggles do not go through it.
      if (selectedItemIds.isPresent() && selectionMode) {
        for (String id : selectedItemIds.get()) {
          adapter.toggleSelection(id);
        }
      }
      adapter.registerDataSetObserver(itemCountObserver);
      listView.setAdapter(adapter);
      listViewBinding.setAdapter(adapter);
    }
  }

  /**
   * In selection mode a click toggles the item. Otherwise, an item equal to the player's current
   * item opens the wallet, and any other item starts playing.
   */
  public final void selectItem(final MediaItem item) {
    if (selectionMode) {
      adapter.toggleSelection(item.getID());
    } else if (OptionalUtils.filterOptional(playerStateModel.getCurrentItem(), Predicates.equalTo(item)).isPresent()) {
      UiUtils.openWallet(this);
    } else {
      playbackController.playTrack(item);
    }
  }

  final void finishWithSelection(boolean endSelectionProcess) {
    // With no adapter loaded the set is empty and the result is RESULT_CANCELED with no data.
    final Set<MediaItem> selectedItems = (adapter == null)
                                  ? Collections.<MediaItem>emptySet()
                                  : ImmutableSet.copyOf(CollectionUtils.filter(adapter.getItems(), adapter.selectedFilter));
    if (selectedItems.isEmpty()) {
      finishWithResult(RESULT_CANCELED, null);
    } else {
      final Intent data = new Intent();
      // Only adapter items are returned; the localCount selections are not part of this array.
      data.putExtra("selectedItems", ArrayUtils.toArray(selectedItems));
      data.putExtra("endSelectionProcess", endSelectionProcess);
      finishWithResult(RESULT_OK, data);
    }
  }

  final class ItemCountObserver extends DataSetObserver {

    @Override
    public final void onChanged() {
      // Total shown is local plus adapter selections: 1 local and 2 selected gives 3. The empty
      // view tracks whether the adapter has items.
      updateShareButton(localCount + adapter.selection.getSelectedCount());
      ViewUtils.setVisibleOrGone(emptyView, adapter.isEmpty());
    }
  }
}
