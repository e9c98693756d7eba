/*
 * Callbacks the sharing views use to ask their host to search local storage or YouTube, to browse
 * music, or to open a channel.
 */
package com.ralvera.android.ui.widget.sharing;

import com.ralvera.android.utils.search.SearchType;
import com.ralvera.youtube.YoutubeChannel;

public interface SearchAction {

    void onSearchLocal(IOMode mode, SearchType searchType);

    void onSearchYoutube(boolean selectionMode);

    void onBrowseMusicSelected();

    void onChannelSelected(YoutubeChannel musicGenres, boolean selectionMode);
}
