/*
 * Places children left to right and starts a new row when the next child would pass the available
 * width. onMeasure measures each visible child, records one row height in a field and sizes the
 * layout. onLayout reuses that field, so it depends on a prior measure pass. Every child carries
 * FlowLayoutParams, which give the spacing between children.
 */
package com.ralvera.android.ui.util.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.Preconditions;

/**
 * Layout that arranges its children in rows, wrapping to a new row when a child does not fit.
 */
public class FlowLayout extends ViewGroup {
    /**
     * The tallest child height plus its vertical spacing over all children, not per row; every row
     * advances by this same amount.
     */
    private int lineHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes the framework replace them through generateLayoutParams, so
        // the casts in measure and layout find FlowLayoutParams.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Attributes are ignored; every child gets the default spacing of 1 in each direction.
        return new FlowLayoutParams();
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new FlowLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            final FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();

            // Wraps when the child would pass the right edge, moving down by the stored row
            // height; GONE children are skipped here as in onMeasure.
            if (x + childWidth > width) {
                x = getPaddingLeft();
                y += lineHeight;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + params.horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Throws when the width is unconstrained, since wrapping needs a finite width.
        Preconditions.checkArgument(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        int lineHeight = 0;

        int xPos = getPaddingLeft();
        int yPos = 0;

        int childHeightMeasureSpec;
        // Children get the available height as a cap only under AT_MOST; for EXACTLY and
        // UNSPECIFIED their height is unbounded.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();

            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + params.verticalSpacing);

            // Example with no padding, width 300, children 120 wide and 40 tall, spacing 1: the
            // first ends at x 121 and the second at 242, the third would reach 362 so it wraps,
            // and the row height is 41.
            if (xPos + childWidth > width) {
                xPos = getPaddingLeft();
                yPos += lineHeight;
            }

            xPos += childWidth + params.horizontalSpacing;
        }
        this.lineHeight = lineHeight;

        // Continuing the example, UNSPECIFIED gives height 41 + 41 = 82, AT_MOST takes the smaller
        // of that and the limit, and EXACTLY keeps the given height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = yPos + lineHeight;

        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (yPos + lineHeight < height) {
                height = yPos + lineHeight;
            }
        }
        // Adds the padding back so the measured size covers content plus padding.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(),
                height + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Per-child params with a fixed spacing of 1 px each way; the zero width and height given to
     * the superclass are not read, since children are measured against the layout's own width.
     */
    public static final class FlowLayoutParams extends ViewGroup.LayoutParams {
        // <editor-fold desc="Fields" defaultstate="collapsed">
        public final int horizontalSpacing;
        public final int verticalSpacing;

        // </editor-fold>

        // <editor-fold desc="Construction" defaultstate="collapsed">
        public FlowLayoutParams() {
            super(0, 0);
            horizontalSpacing = 1;
            verticalSpacing = 1;
        }

    }

}
