/*
 * Header showing a category name in a single TextView. setText and getText pass through to
 * categoryName, which no constructor here assigns, so it must be set (create returns a built
 * subclass instance) before either is used.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CategoryHeaderView extends FrameLayout {

	protected TextView categoryName;
	
	public static CategoryHeaderView create(Context context) {
		return CategoryHeaderView_.build(context);
	}
	
	public CategoryHeaderView(Context context) {
		super(context);
	}
	
	public CategoryHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CategoryHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setText(CharSequence text) {
		categoryName.setText(text);
	}
	
	public CharSequence getText() {
		return categoryName.getText();
	}
	
	public TextView getCategoryName() {
		return categoryName;
	}
	
}
