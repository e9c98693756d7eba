/*
 * Playlist variant of the video list screen: it fetches the playlist named by the "channelID"
 * extra and shows the "tagName" extra as its title. Both setupList and loadItems (reached through
 * reload) start the same fetch.
 */
package com.ralvera.android.ui.music;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.music.view.IOMode;

public class PlaylistActivity extends YoutubeActivity {

  @Override
  protected final void setupList() {
    super.setupList();
    loadPlaylist();
  }

  /**
   * One future drives both the loading list's progress display and the playback controller, whose
   * listener callbacks fill the list.
   */
  private void loadPlaylist() {
    Intent intent = getIntent();
    // An intent without "channelID" passes null as the id; the second argument is always an empty
    // string.
    final ListenableFuture channelFuture =
        WiperMedia.getRepository()
            .fetchPlaylist(intent.getStringExtra("channelID"), "");

    loadingList.trackRequest(channelFuture);
    playbackController.setFuture(channelFuture);
  }

  @Override
  protected final IOMode getMode() {
    return IOMode.PLAYLIST;
  }

  @Override
  protected final void loadItems() {
    loadPlaylist();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set after super.onCreate, which configures the support action bar; a missing "tagName" gives
    // a null title.
    getSupportActionBar().setTitle(getIntent().getStringExtra("tagName"));
  }
}
