package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row that heads its content with the search text it was found for: searchView shows the
 * text, contentView holds the row's own views. Subclasses bind both from their layout and then
 * call initViews().
 */
public class SearchListItemView extends LinearLayout {
    protected TextView searchView;
    protected ViewGroup contentView;

    public SearchListItemView(Context context) {
        this(context, null);
    }

    public SearchListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Runs once the views are bound: the search text stays hidden until one is set.
     */
    protected void initViews() {
        if (searchView != null) {
            searchView.setVisibility(GONE);
        }
    }

    /**
     * Shows the text above the content; null or empty text hides it.
     */
    public void setSearchText(CharSequence text) {
        if (searchView == null) {
            return;
        }
        searchView.setText(text);
        searchView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Replaces the content with the given view.
     */
    public void setContent(View content) {
        if (contentView == null) {
            return;
        }
        contentView.removeAllViews();
        if (content != null) {
            contentView.addView(content);
        }
    }
}
