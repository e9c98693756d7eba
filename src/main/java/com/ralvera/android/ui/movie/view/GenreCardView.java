/*
 * Builds a card view holding a tinted icon and a title, inflated from view_genre_card in the
 * constructor. The constructor also sets compat padding and a 4dp corner radius. The static
 * createBackground builds a touch-feedback drawable for a genre selection. It chooses a colored
 * ripple or the theme's selectable background depending on the platform version.
 */
package com.ralvera.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.movie.GenreSelection;
import com.ralvera.android.ui.util.view.TintedImageView;
import com.ralvera.AndroidHelpers;
import com.ralvera.DimensionValue;
import com.ralvera.ViewUtils;

public class GenreCardView extends CardView {

    /**
     * Public final fields, bound once in the constructor from the inflated layout.
     */
    public final TintedImageView icon;
    public final TextView title;

    public GenreCardView(final Context context) {
        this(context, null);
    }

    public GenreCardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenreCardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_genre_card, this);

        this.icon = (TintedImageView) ViewUtils.findViewByIdTyped(this, R.id.image);
        this.title = (TextView) ViewUtils.findViewByIdTyped(this, R.id.title);

        // Compat padding reserves space for the card shadow on all versions. Turning off
        // corner-overlap prevention stops extra padding from being added inside the corners.
        this.setUseCompatPadding(true);
        this.setPreventCornerOverlap(false);

        // The 4dp radius is converted to pixels for this device's density; at density 2.0, for
        // example, it becomes 8 pixels.
        final float radius = DimensionValue.toPixels(4, TypedValue.COMPLEX_UNIT_DIP, context);
        this.setRadius(radius);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable createBackground(final Context context, final GenreSelection selection) {
        final Drawable background;

        // The runtime SDK check guards the RippleDrawable constructor, which the TargetApi
        // annotation alone does not protect.
        if (AndroidHelpers.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // The ripple uses the selection's color, with no content layer and no mask.
            background = new RippleDrawable(
                    ColorStateList.valueOf(selection.color),
                    null,
                    null);
        } else {
            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = context.getTheme();
            // On older versions the feedback comes from the theme's selectableItemBackground
            // attribute, resolved to a resource id and loaded from resources.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            background = context.getResources().getDrawable(typedValue.resourceId);
        }
        return background;
    }
}
