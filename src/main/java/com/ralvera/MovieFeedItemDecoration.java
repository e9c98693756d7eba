package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvera.android.R;

public final class MovieFeedItemDecoration extends RecyclerView.g {

    private final int dividerHeight;

    public MovieFeedItemDecoration(Context context) {
        super();

        final Resources resources = context.getResources();
        dividerHeight = (int) resources.getDimension(R.dimen.movie_feed_item_divider_height);
    }

    @Override
    public void a(Rect outRect, View view, RecyclerView parent) {
        outRect.setEmpty();

        final int position = RecyclerView.c(view);
        final int itemCount = parent.getAdapter().b();

        boolean first = false;
        if (position == 0) {
            RecyclerView.t holder = parent.a(view);
            if (holder instanceof FeedViewHolder) {
                View contentView = ((FeedViewHolder) holder).contentView;
                parent.getLayoutManager();
                first = 1 == RecyclerView.i.b(contentView);
            }
        }

        boolean last = itemCount > 0 && position == itemCount - 1;

        if (!last && !first) {
            outRect.bottom = dividerHeight;
        }
    }

}
