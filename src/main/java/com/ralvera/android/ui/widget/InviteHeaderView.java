/*
 * A header row with a checkable select-all item, whose checked state the view reports. The
 * checkbox itself is bound by InviteHeaderView_.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class InviteHeaderView extends LinearLayout {

    protected CheckedTextView selectAllView;


    public static InviteHeaderView create(Context context) {
        return InviteHeaderView_.build(context);
    }

    public InviteHeaderView(Context context) {
        super(context);
    }

    public InviteHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Toggles the item and returns the new state. For example, an unchecked item becomes checked
     * and true is returned.
     */
    public boolean selectAll() {
        selectAllView.setChecked(!selectAllView.isChecked());
        return selectAllView.isChecked();
    }

    /**
     * Reports the checkbox state instead of the view's own selected flag.
     */
    @Override
    public boolean isSelected() {
        return selectAllView.isChecked();
    }

}
