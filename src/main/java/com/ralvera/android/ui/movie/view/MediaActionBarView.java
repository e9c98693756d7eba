/*
 * Defines a bar holding a title, a navigation button and a share button. The button visibility
 * follows the screen orientation and a menu flag. A subclass binds the protected view fields and
 * then calls refreshButtons. After that, a configuration change or a call to setMenuVisible
 * recomputes which buttons are shown.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.ViewUtils;

public class MediaActionBarView extends LinearLayout {

    /**
     * Starts true, so the navigation button appears in landscape until a caller hides the menu.
     */
    private boolean menuVisible = true;

    protected TextView titleView;
    protected ImageButton navigationButton;
    protected ImageButton shareButton;

    public MediaActionBarView(Context context) {
        super(context);
    }

    public MediaActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The share button shows only in landscape. The navigation button needs both landscape and
     * menuVisible, so in portrait both are gone whatever the flag says.
     */
    private void updateButtons(Configuration newConfig) {
        final boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;

        ViewUtils.setVisibleOrGone(shareButton, isLandscape);
        ViewUtils.setVisibleOrGone(navigationButton, isLandscape && menuVisible);
    }

    /**
     * Reads the current configuration for callers that have no Configuration at hand, such as
     * right after the views are bound.
     */
    protected final void refreshButtons() {
        updateButtons(getResources().getConfiguration());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateButtons(newConfig);
    }

    public void setMenuVisible(final boolean visible) {
        this.menuVisible = visible;
        updateButtons(getContext().getResources().getConfiguration());
    }

    public void setTitle(final String title) {
        // Needs titleView to be bound first, since it is set only by the subclass.
        this.titleView.setText(title);
    }
}
