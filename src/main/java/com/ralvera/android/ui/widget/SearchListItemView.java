package com.ralvera.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.SearchType;

/**
 * List header row offering a search of the given kind; its text is the search hint.
 */
public class SearchListItemView extends LinearLayout {
    private View content;
    private SearchType searchType;

    public SearchListItemView(Context context) {
        super(context);
    }

    public static SearchListItemView create(Context context, SearchType searchType) {
        SearchListItemView view = new SearchListItemView(context);
        inflate(context, R.layout.view_search_list_item, view);
        view.content = view.findViewById(R.id.content);
        ((TextView) view.findViewById(R.id.label)).setText(searchType.label);
        view.searchType = searchType;
        return view;
    }

    public static SearchListItemView createInvisible(Context context, SearchType searchType) {
        SearchListItemView view = create(context, searchType);
        view.setVisible(false);
        return view;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setVisible(boolean visible) {
        Android.setViewVisible(content, visible);
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
