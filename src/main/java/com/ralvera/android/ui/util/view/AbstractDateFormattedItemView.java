/*
 * Extends the avatar row base with a public date text view and adds no behaviour of its own.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.widget.TextView;

public abstract class AbstractDateFormattedItemView extends AbstractAvatarItemView {

	public TextView dateView;

	public AbstractDateFormattedItemView(Context context) {
		super(context);
	}
}
