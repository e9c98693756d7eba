/*
 * YouTube search screen. Its search handler is wired from the options menu to the inherited
 * loadingList and resultBuilder, and a tip view stays visible until a search begins. Retry asks
 * the handler to run the search again, and finishing the search leaves the screen through
 * homeClicked.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.AbstractSearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.android.utils.search.SearchYoutubeHandler;
import com.ralvera.utils.CodeStyle;

public class SearchYoutubeActivity extends YoutubeActivity implements AbstractSearchHandler.Callback {

  /**
   * Made visible in initialize and hidden again once searchStart runs.
   */
  protected View searchTip;
  private final SearchYoutubeHandler searchHandler = new SearchYoutubeHandler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    actionBar.setTitle(getResources().getString(R.string.sharing_search_hint));
  }

  @Override
  protected void initialize() {
    super.initialize();
    showSearchTip(true);
  }

  @Override
  protected void tryLoadAgain() {
    searchHandler.askForSearchResults();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The wiring happens here because the search menu item exists only once the menu is created.
    // startSearch comes after the callback, the list and the builder are set on the handler.
    MenuItem item = menu.findItem(R.id.menu_search);
    searchHandler.install(item, this, this);
    searchHandler.setCallback(this);
    searchHandler.setSearchList(loadingList);
    searchHandler.setSearchBuilder(resultBuilder);
    searchHandler.startSearch(SearchType.YOUTUBE);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected IOMode getMode() {
    return IOMode.SEARCH;
  }

  @Override
  public void onSearchStart() {
    CodeStyle.noop();
  }

  @Override
  public void onSearchFinish() {
    homeClicked();
  }

  @Override
  protected void searchStart() {
    super.searchStart();
    showSearchTip(false);
  }

  private void showSearchTip(boolean show) {
    Android.setViewVisible(searchTip, show);
  }

}
