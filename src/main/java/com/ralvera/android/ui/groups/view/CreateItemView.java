/*
 * Banner row preset with the add-group icon and the create-group text; all three constructors
 * funnel into the last one, which sets both.
 */
package com.ralvera.android.ui.groups.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.ListBanner;

public class CreateItemView extends ListBanner {

    public CreateItemView(Context context) {
        this(context, null);
    }
    public CreateItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CreateItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setIcon(R.drawable.ic_group_add_aqua);
        setText(R.string.group_create);
    }

    /**
     * Same as setShown but typed as CreateItemView, so calls can be chained on this class.
     */
    public final CreateItemView showBannerChained(boolean show) {
        super.setShown(show);
        return this;
    }

    /**
     * Narrows nothing but keeps the parent behaviour and returns this; being final stops
     * subclasses from changing how the banner is shown.
     */
    @Override
    public final ListBanner setShown(boolean flag) {
        super.setShown(flag);
        return this;
    }
}
