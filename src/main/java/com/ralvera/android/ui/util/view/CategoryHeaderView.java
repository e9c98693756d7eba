/*
 * Header row that shows a category title in a single text view. create returns the generated
 * subclass, which inflates the layout and fills in categoryNameView. The text setters and the
 * getter all go through that field, so they need the layout inflated first.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CategoryHeaderView extends FrameLayout {

	public CategoryHeaderView(Context context) {
		super(context);
	}

	public CategoryHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoryHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextView getCategoryName() {
		return this.categoryNameView;
	}

	/**
	 * Assigned by the generated subclass from the inflated layout, and null until then.
	 */
	public TextView categoryNameView;

	public static CategoryHeaderView create(Context context) {
		return CategoryHeaderView_.build(context);
	}

	public CharSequence getText() {
		return this.categoryNameView.getText();
	}

	public void setText(int resId) {
		this.categoryNameView.setText(resId);
	}

	public void setText(CharSequence name) {
		this.categoryNameView.setText(name);
	}
}
