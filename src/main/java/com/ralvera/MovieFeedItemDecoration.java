/*
 * Adds a bottom gap of the divider height below feed items, leaving none under the last item or
 * under a first item that is not a MovieFeedItemView.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.android.ui.movie.view.MovieFeedItemView;

public final class MovieFeedItemDecoration extends RecyclerView.ItemDecoration {

    private final int dividerHeight;

    public MovieFeedItemDecoration(Context context) {
        super();

        final Resources resources = context.getResources();
        dividerHeight = (int) resources.getDimension(R.dimen.movie_feed_item_divider_height);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The rect may carry values from an earlier call, so it is reset before any offset is set.
        outRect.setEmpty();

        final int position = parent.getChildAdapterPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        boolean first = false;
        // Example: a header view at position 0 gets no gap, while a MovieFeedItemView at position
        // 0 gets the normal gap.
        if (position == 0) {
            first = !(view instanceof MovieFeedItemView);
        }

        // The itemCount check keeps a view with no adapter position (-1) from matching itemCount -
        // 1 when the list is empty.
        boolean last = itemCount > 0 && position == itemCount - 1;

        if (!last && !first) {
            outRect.bottom = dividerHeight;
        }
    }

}
