/*
 * Adds horizontal padding only at the list's ends: left before the first item and right after the
 * last, with no offset elsewhere.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvera.android.R;

public final class ProfilePhotosItemDecoration extends RecyclerView.ItemDecoration {
	private final int leftPadding;
	private final int rightPadding;

	public ProfilePhotosItemDecoration(Context context) {
		leftPadding = (int) context.getResources().getDimension(R.dimen.profile_photos_left_padding);
		rightPadding = (int) context.getResources().getDimension(R.dimen.profile_photos_right_padding);
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Cleared first because the rect may hold values from an earlier call.
		outRect.setEmpty();
		int position = parent.getChildAdapterPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		boolean last = itemCount > 0 && position == itemCount - 1;
		boolean first = position == 0;
		// Last is checked first, so a lone item (count 1, position 0) gets only right padding.
		if (last) {
			outRect.right = rightPadding;
		} else if (first) {
			outRect.left = leftPadding;
		}
	}
}
