/*
 * A grid cell holding an icon and a caption. The child views are found and assigned by the
 * GridItemView_ subclass, which create builds.
 */
package com.ralvera.android.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class GridItemView extends FrameLayout {
    protected ImageView iconView;
    protected TextView captionView;

    public GridItemView(Context context) {
        super(context);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static GridItemView create(Context context) {
        return GridItemView_.build(context);
    }

    /**
     * Needs iconView and captionView set, which build does by inflating before it returns.
     * iconResource must be a drawable resource id.
     */
    public final void bind(int iconResource, String title) {
        iconView.setImageDrawable(getResources().getDrawable(iconResource));
        captionView.setText(title);
    }
}
