/*
 * Lays out a text message with its timestamp as exactly two children: a TextViewWithTimeStamp and
 * a stamp view that uses the nested MarginLayoutParams. onMeasure gives each child at most the
 * available width, takes the largest width and height, and adds the text view's time-stamp shift.
 * onLayout puts the text at the top start edge and the stamp at the bottom, mirroring both for
 * right-to-left contexts.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvera.Size;
import com.ralvera.RtlUtils;
import com.ralvera.Preconditions;

public class ChatMessageTextLayout extends ViewGroup {

	public ChatMessageTextLayout(Context context) {
		super(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.FILL;
		this.setLayoutParams(params);

	};

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// onLayout casts the params of any non-text child to this type, so the stamp must carry
		// them.
		return p instanceof ChatMessageTextLayout.MarginLayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int childCount = getChildCount();
		int w = r - l;
		int h = b - t;

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			
			// The text view is told apart from the stamp by type, not by index, so the order of
			// adding them does not matter.
			if (child instanceof TextViewWithTimeStamp) {
				final boolean isRtlContext = RtlUtils.isRtlContext(getContext());
				if (isRtlContext) {
					int right = w - getPaddingRight();
					int bottom = h - getPaddingBottom();
					// In right-to-left mode the text is right-aligned and stretched from the top
					// padding to the bottom padding.
					child.layout(right - child.getMeasuredWidth(), getPaddingTop(), right, bottom);
				} else {
					int left = getPaddingLeft();
					int top = getPaddingTop();
					child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				}
			} else {
				
				final boolean isRtlContext = RtlUtils.isRtlContext(getContext());
				if (isRtlContext) {
					final ChatMessageTextLayout.MarginLayoutParams params = (ChatMessageTextLayout.MarginLayoutParams) child.getLayoutParams();
					// The right-to-left stamp box is its measured size plus its margins, starting
					// at the left padding and touching the bottom.
					final int itemWidth = child.getMeasuredWidth() + (params.marginLeft + params.marginRight);
					final int itemHeight = child.getMeasuredHeight() + params.marginTop + params.marginBottom;
					
					final int left = super.getPaddingLeft();
					final int top = h - itemHeight;
					final int right = left + ( 	itemWidth);
					final int bottom = h;
					child.layout(left, top, right, bottom); 
				} else {
					final ChatMessageTextLayout.MarginLayoutParams params = (ChatMessageTextLayout.MarginLayoutParams) child.getLayoutParams();
					
					// The left edge subtracts both margins but the right edge only the right
					// margin and padding. With w 300, a stamp 50 wide, margins 2 and right padding
					// 0, it spans 246 to 298.
					final int left = w - (child.getMeasuredWidth() + params.marginLeft + params.marginRight);
					final int top = h - (child.getMeasuredHeight() + params.marginTop + params.marginBottom);
					final int right = w - params.marginRight - getPaddingRight();
					final int bottom = h;
					child.layout(left, top, right, bottom); 
				}				
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int childCount = this.getChildCount();

		// Exactly two children are required, and the width must be bounded because it is the cap
		// for each child.
		Preconditions.checkArgument(childCount == 2);
		Preconditions.checkArgument(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

		int selfW = MeasureSpec.getSize(widthMeasureSpec);
		selfW = selfW - getPaddingLeft() - getPaddingRight();

		int selfH = 0;
		int maxW = 0;

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);

			// A height spec of 0 is UNSPECIFIED with size 0, so children choose their own height.
			child.measure(MeasureSpec.makeMeasureSpec(selfW, MeasureSpec.AT_MOST), 0);
			selfH = Math.max(selfH, child.getMeasuredHeight());
			maxW = Math.max(maxW, child.getMeasuredWidth());

			if (child instanceof TextViewWithTimeStamp) {
				final TextViewWithTimeStamp textView = ((TextViewWithTimeStamp) child);
				final Size timeStampShift = textView.getTimeStampShift();
				// The shift is added right after the text view's own size is folded in. With text
				// 200x60 and a shift of 0x20, the result is 200x80, and a 50x20 stamp does not
				// change it.
				selfH += timeStampShift.height;
				maxW += timeStampShift.width;
			}
		}
		
		// The measured size does not add this view's padding back.
		setMeasuredDimension(maxW, selfH);

	}

	/**
	 * Margins that onLayout adds around the stamp; they start at zero with wrap-content size.
	 */
	public final static class MarginLayoutParams extends LayoutParams {

		public int marginLeft;
		public int marginRight;
		public int marginTop;
		public int marginBottom;

		public MarginLayoutParams() {
			super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
	}
}
