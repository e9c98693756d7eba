/*
 * Draws a horizontal divider under each item of a RecyclerView. getItemOffsets reserves space
 * below every item equal to the drawable's intrinsic height, and onDraw paints the drawable into
 * that gap. Both methods read the same intrinsic height, so the divider fills exactly the reserved
 * space.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvera.android.R;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once and shared by all children; setBounds is called before each draw, so the bounds
     * only ever hold the last child's rectangle.
     */
    private final Drawable divider;

    public DividerItemDecoration(final Context context) {
        this.divider = context.getResources().getDrawable(R.drawable.view_default_divider);
    }

    @Override
    public final void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // The horizontal span respects the list's padding: with width 400 and 16 padding on each
        // side, the divider covers x from 16 to 384.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starting below the child's bottom margin places the divider in the gap that
            // getItemOffsets reserves for this child.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + this.divider.getIntrinsicHeight();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }
    }

    @Override
    public final void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        // Only the bottom inset is non-zero, so nothing is added above the first item.
        outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
    }
}
