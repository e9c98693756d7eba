/*
 * Runs YouTube searches from the search box and hands the resulting future to a result list and a
 * result builder, both set through setters before any search can run. Typing does nothing. A
 * search starts when the IME search action or a chosen suggestion calls filter with non-blank
 * text, which tracks the event, stores the query and hides the keyboard. The no-argument
 * askForSearchResults repeats the last query. install always sets the stub suggestions, so the
 * SearchView receives a suggestion task.
 */
package com.ralvera.android.utils.search;

import android.app.Activity;
import android.view.MenuItem;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.activity.YoutubeActivity;
import com.ralvera.android.ui.widget.EndlessLoadingListView;
import com.ralvera.KeyboardUtils;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.utils.CodeStyle;
import com.ralvera.ChannelInfo;
import com.ralvera.PlaylistPageMapper;
import com.ralvera.QueryResponse;
import com.ralvera.YoutubeClient;
import com.ralvera.youtube.YoutubeFetchable;

import org.apache.commons.lang3.StringUtils;

public class SearchYoutubeHandler extends AbstractSearchHandler {

    private final YoutubeClient youtubeClient;
    private final SearchSuggestions youtubeSuggestions;

    private YoutubeActivity.ResultBuilder searchBuilder;
    private EndlessLoadingListView searchList;
    /**
     * This holds the last non-blank query and is null until the first search. While it is null,
     * the no-argument askForSearchResults does nothing, because isNotBlank(null) is false.
     */
    private String filter;


    public SearchYoutubeHandler() {
        youtubeClient = WiperMedia.getRepository();
        // The app's YouTube client has no suggestion source (the older client's suggest request
        // is not in the tree), so the search box offers none.
        youtubeSuggestions = SearchSuggestions.stub;
    }

    public AbstractSearchHandler install(MenuItem searchItem, Activity activity, MixPanel.Trackable trackable) {
        // This is an identity check: the same item returns early without re-initializing.
        if (searchItem != this.searchMenuItem) {
            searchItem.setOnActionExpandListener(this);
            suggestions = Optional.<SearchSuggestions>of(youtubeSuggestions);
            return this.initialize(searchItem, activity, trackable);
        } else {
            return this;
        }
    }






    @Override
    protected void filter(CharSequence filter) {
        // Blank text such as "  ", or a missing list or builder, makes the call a no-op, so
        // nothing is tracked or stored.
        if (searchBuilder != null && searchList != null && StringUtils.isNotBlank(filter)) {
            tracker.track(MixPanel.Event.SONG_SEARCHED);
            this.filter = filter.toString();
            askForSearchResults(this.filter);
            KeyboardUtils.hideKeyboard(activity);
        }
    }

    public void askForSearchResults() {
        askForSearchResults(filter);
    }

    private void askForSearchResults(String filter) {
        if (StringUtils.isNotBlank(filter)) {
            // Futures.transform maps the QueryResponse once the request completes; a failed
            // request fails the derived future.
            final ListenableFuture<YoutubeFetchable> search = Futures.transform(youtubeClient.videoService.fetchSearch(filter, ""),
                    new Function<QueryResponse, YoutubeFetchable>() {
                        @Override
                        public YoutubeFetchable apply(QueryResponse response) {
                            // Later pages repeat the same query (a SearchQueryFeed).
                            return new SearchFeedFetchable((ChannelInfo) new PlaylistPageMapper(youtubeClient, filter).apply(response));
                        }
                    });
            // Both watchers get the same future, so one request feeds both the list and the
            // builder.
            searchList.watchForOperation(search);
            searchBuilder.watchForOperation(search);
        }
    }

    @Override //AbstractSearchHandler
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no filtering while typing; searches run on the editor action or a chosen suggestion
        CodeStyle.noop();
    }


    public void setSearchBuilder(YoutubeActivity.ResultBuilder searchBuilder) {
        this.searchBuilder = searchBuilder;
    }

    public void setSearchList(EndlessLoadingListView searchList) {
        this.searchList = searchList;
    }

}
