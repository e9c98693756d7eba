/*
 * Shows one channel's playlist under a genre title, both taken from the launching intent's
 * "genreName" and "channelID" extras. The first load and each retry go through askForPlaylist,
 * which gives one fetch future to the loadingList and resultBuilder inherited from
 * YoutubeActivity.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.youtube.YoutubeFetchable;

public class PlaylistActivity extends YoutubeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    Intent intent = getIntent();
    String genreName = intent.getStringExtra("genreName");
    actionBar.setTitle(genreName);
  }

  /**
   * Read from the intent on each call; it is null if the launcher left out the extra.
   */
  private String getChannelID() {
    Intent intent = getIntent();
    return intent.getStringExtra("channelID");
  }

  @Override
  protected void initialize() {
    super.initialize();
    askForPlaylist();
  }

  @Override
  protected void tryLoadAgain() {
    askForPlaylist();
  }

  @Override
  protected IOMode getMode() {
    return IOMode.PLAYLIST;
  }

  private void askForPlaylist() {
    // Each call starts a new request, so a retry does not reuse a failed future. Both watchers get
    // the same future, so the loading state and the results follow one request.
    ListenableFuture<? extends YoutubeFetchable> askedFuture = WiperMedia.getPlaylists().getPlaylist(getChannelID());
    loadingList.watchForOperation(askedFuture);
    resultBuilder.watchForOperation(askedFuture);
  }
}
