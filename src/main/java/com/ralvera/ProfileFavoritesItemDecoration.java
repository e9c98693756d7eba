/*
 * Spaces a two-column grid: every item gets padding on top and left, and only right-column items
 * also get it on the right.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvera.android.R;

public final class ProfileFavoritesItemDecoration extends RecyclerView.ItemDecoration {
	private final int padding;
	private final int spanCount;

	public ProfileFavoritesItemDecoration(Context context) {
		this.padding = (int) context.getResources().getDimension(R.dimen.profile_favorite_item_padding);
		this.spanCount = 2;
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Position 3 gives column 1 and so right padding; NO_POSITION (-1) gives -1 and none.
		int column = position % spanCount;

		outRect.top = padding;
		outRect.left = padding;
		outRect.right = column == 1 ? padding : 0;
	}
}
