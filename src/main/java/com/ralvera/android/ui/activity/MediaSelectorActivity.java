/*
 * Shows a selectable, searchable media list for sharing and logs a cancel event to MixPanel
 * whenever the user leaves with the back key or the home button. The search handler and the
 * fragment are created with the activity, and the fragment is built around that same handler. So
 * the search item that onCreateOptionsMenu passes to the handler works on the fragment that
 * onCreate placed in the content container.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.SharingSelectableFragment;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.client.media.MediaItem;

import java.util.Set;

@SuppressLint("Registered")
public class MediaSelectorActivity extends WiperActivity {

  public static final String END_SELECTION_PROCESS = "endSelectionProcess";

  protected Set<MediaItem> tunesTrackList;
  private final SearchHandler searchHandler = new SearchHandler();
  /**
   * Fields initialise in declaration order, so searchHandler already exists here; moving this line
   * above it would build the fragment with a null handler.
   */
  private final SharingSelectableFragment fragment = SharingSelectableFragment.build(searchHandler);

  public static void show(Context context) {
    MediaSelectorActivity_.intent(context).start();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    actionBar.setIcon(R.drawable.ic_chats_white);
    actionBar.setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_media_selector);

    // Replace, not add, so the content container holds only this fragment even if one was already
    // attached there.
    getFragmentManager().beginTransaction()
        .replace(R.id.content, fragment)
        .commit();


    setContentView(R.layout.activity_media_selector);
  }

  /**
   * Home logs the cancel and finishes directly rather than going through onBackPressed, so the
   * event is recorded once per exit.
   */
  protected void homeClicked() {
    trackCanceled();
    finish();
  }

  @Override
  public void onBackPressed() {
    trackCanceled();
    super.onBackPressed();
  }

  private void trackCanceled() {
    // Cancel events are always reported as started from chat. The shared enum constant is marked
    // canceled only while the event is built, so later events from chat read as started.
    MixPanel.Event.SongStartedFrom source;
    source = MixPanel.Event.SongStartedFrom.FROM_CHAT;
    source.setCanceled(true);
    track(MixPanel.Event.SONG_SENT_CANCEL(source));
    source.setCanceled(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.menu_search);
    // The handler receives the menu item, this activity twice and the fragment the search acts on.
    searchHandler.install(item, this, fragment, this);
    return super.onCreateOptionsMenu(menu);
  }

}
