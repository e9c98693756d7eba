/*
 * List row with a title and an equalizer icon whose frame animation can be started or stopped; the
 * views are bound by EqualizerItemView_.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;

public class EqualizerItemView extends LinearLayout {

    protected TextView titleView;
    protected ImageView iconView;
    private final int animationRes = R.anim.equalizer_white;
    private AnimationDrawable animation;

    public EqualizerItemView(Context context) {
        super(context);
    }

    /**
     * On the first call the AnimationDrawable is loaded from R.anim.equalizer_white and set on
     * iconView, then reused by later calls; iconView must already be bound or this throws a
     * NullPointerException.
     */
    protected final void setAnimating(boolean animating) {
        if (animation == null) {
            final Resources resources = this.iconView.getContext().getResources();
            this.animation = (AnimationDrawable) resources.getDrawable(this.animationRes);
            this.iconView.setImageDrawable(this.animation);
        }

        if (animating) {
            this.animation.start();
        } else {
            this.animation.stop();
        }
    }
}
