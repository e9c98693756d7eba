/*
 * A sticky-header list that differs from the library class only in how footers are added.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Footers are added as non-selectable
    @Override
    public void addFooterView(View v) {
    	// Calls the wrapped ListView's three-argument overload directly, with no data object
    	// attached to the footer.
    	getWrappedList().addFooterView(v, null, false);
    }

}
