/*
 * Shows one genre row and restyles it according to what is playing. bind sets the title and tags
 * the view with its holder. When the current media item's channel id equals the holder's id, the
 * row gets wider padding, bold text and an equalizer animation as its title drawable, and the
 * animation runs only if the caller asks for it. Any other row gets normal styling, the holder's
 * icon, and a stopped equalizer. Instances come from create, whose builder inflates the layout and
 * assigns titleView before bind can be called.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.Titled;
import com.ralvera.DimensionValue;
import com.ralvera.client.media.MediaItem;
import com.ralvera.StringUtils2;

public class MusicGenreItemView extends GenreItemView {

    /**
     * Horizontal title padding in dp: none for an unselected row, 8 dp on each side for the
     * selected one; bind converts it to pixels with the view's context.
     */
    private static final DimensionValue unselectedPadding = DimensionValue.of(0, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue selectedPadding = DimensionValue.of(8, TypedValue.COMPLEX_UNIT_DIP);

    /**
     * Gap in dp between the title and its compound drawable, which widens from 10 to 15 dp when
     * the row is selected.
     */
    private static final DimensionValue unselectedDrawablePadding = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue selectedDrawablePadding = DimensionValue.of(15, TypedValue.COMPLEX_UNIT_DIP);

    /**
     * Loaded once per view and reused on every bind, so starting and stopping it always affects
     * the same drawable.
     */
    private final AnimationDrawable equalizerAnimation;

    public MusicGenreItemView(Context context) {
        super(context);
        // The cast requires the resource to be an animation list; any other drawable type throws
        // ClassCastException here.
        equalizerAnimation = (AnimationDrawable) context.getResources().getDrawable(R.anim.equalizer_black);
    }

    public static MusicGenreItemView create(Context context) {
        // Callers use this rather than the constructor, because only the builder inflates the
        // layout and fills titleView.
        return MusicGenreItemView_.build(context);
    }

    private void animateEqualizer(boolean isAnimated) {
        if ( isAnimated ) equalizerAnimation.start();
        else equalizerAnimation.stop();
    }

    public final void bind(Titled holder, Optional<MediaItem> currentItem, boolean isAnimatedEqualizer) {

        titleView.setText(holder.getTitle());
        setTag(holder);

        Context context = getContext();
        // Both ids are compared as CharSequences; an absent current item always takes the
        // unselected branch.
        if ( currentItem.isPresent() &&
                StringUtils2.areEqual((CharSequence) currentItem.get().getChannelId(), (CharSequence) holder.getID()) ) {
            int pad = selectedPadding.toPixels(context);
            titleView.setPadding(pad, 0, pad, 0);
            titleView.setCompoundDrawablePadding(selectedDrawablePadding.toPixels(context));
            titleView.setTypeface(null, Typeface.BOLD);

            setTitleDrawable(equalizerAnimation);
            // The equalizer is shown on the playing row even when isAnimatedEqualizer is false; in
            // that case it is only stopped, not hidden.
            animateEqualizer(isAnimatedEqualizer);

        } else {
            int pad = unselectedPadding.toPixels(context);
            titleView.setPadding(pad, 0, pad, 0);
            titleView.setCompoundDrawablePadding(unselectedDrawablePadding.toPixels(context));
            titleView.setTypeface(null, Typeface.NORMAL);
            setTitleDrawable(getResources().getDrawable(holder.getIconID()));
            // Stopping here keeps a view that was last bound as the playing row from animating
            // after it is rebound as an ordinary row.
            animateEqualizer(false);
        }
    }
}
