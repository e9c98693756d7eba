/*
 * Binds the playlist screen's views and click handlers to PlaylistActivity. onCreate runs the
 * parent's onCreate with this activity registered on its own ViewInjector, then sets the
 * activity_youtube layout, which triggers onViewChanged. That method assigns the list, share
 * button, layouts, loading list and empty view. It wires retry to reload, share to
 * finishWithSelection(true) and item clicks to selectItem, then calls setupList, which binds the
 * list and starts the playlist fetch.
 */
package com.ralvera.android.ui.music;

import org.androidannotations.api.SdkVersionHelper;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.scroll.EndlessLoadingListView;
import com.ralvera.client.media.MediaItem;

public final class PlaylistActivity_ extends PlaylistActivity
    implements ViewFinder, InjectionTarget {

  private final ViewInjector viewHelper = new ViewInjector();

  @Override
  public final void onViewChanged(final ViewFinder finder) {
    // Missing ids leave null fields; listeners are attached only to the views that were found.
    listView = (ListView) finder.findViewById(R.id.list);
    shareButton = (Button) finder.findViewById(R.id.action_button);
    parentLayout = (RelativeLayout) finder.findViewById(R.id.parent_layout);
    loadingList = (EndlessLoadingListView) finder.findViewById(R.id.loadingList);
    emptyView = (EmptyFilterView) finder.findViewById(R.id.empty_view);
    // The retry view is not kept in a field; it only gets a listener.
    View view = finder.findViewById(R.id.try_again);
    if (view != null) {
      view.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(final View view) {
          PlaylistActivity_.this.reload();
        }
      });
    }
    if (shareButton != null) {
      shareButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public final void onClick(final View view) {
          // true marks the end of the selection process; back and the up arrow both pass false.
          PlaylistActivity_.this.finishWithSelection(true);
        }
      });
    }
    if (listView != null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
          // Reads the item from the AdapterView's own adapter so positions stay consistent even if
          // the ListView wraps it; the item must be a MediaItem.
          PlaylistActivity_.this.selectItem(((MediaItem) adapter.getAdapter().getItem(position)));
        }
      });
    }
    // Last, because setupList needs listView and loadingList assigned, and it starts loading
    // immediately.
    setupList();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    ViewInjector previousHelper = ViewInjector.replaceNotifier(viewHelper);
    {
      ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
      // YoutubeActivity.onCreate reads the selection extras and creates playbackController here,
      // before the layout is set.
      super.onCreate(savedInstanceState);
    }
    ViewInjector.replaceNotifier(previousHelper);
    // Setting the layout leads through onViewChanged to loadPlaylist, which needs the
    // playbackController created by super.onCreate.
    setContentView(R.layout.activity_youtube);
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    boolean _handled = true;
    // The toolbar's up arrow returns the current selection with endSelectionProcess false and
    // reports the item as handled.
    if (item.getItemId() == android.R.id.home) {
      super.finishWithSelection(false);
    } else {
      _handled = super.onOptionsItemSelected(item);
    }
    return _handled;
  }

  @Override
  public final void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view) {
    super.setContentView(view);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }
}
