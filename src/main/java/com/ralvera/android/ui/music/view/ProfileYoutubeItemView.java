/*
 * YouTube item row for profile screens that uses a black placeholder and keeps a 4:3 shape, with
 * its height taken from the measured width.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;

import com.ralvera.android.R;

public class ProfileYoutubeItemView extends YoutubeItemView {
    
    public ProfileYoutubeItemView(Context context) {
        super(context);
        
        // Set after super returns, so this placeholder overrides whatever the base constructor
        // assigned.
        this.placeholderResId = R.drawable.youtube_placeholder_black;
    }

    public static ProfileYoutubeItemView create(Context context) {
        // The builder inflates the layout and assigns the thumbnail, title and other views; the
        // bare constructor does neither.
        return ProfileYoutubeItemView_.build(context);
    }

    // Height follows the width at a 4:3 aspect ratio.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final float aspectRatio = 4f / 3f;
        // Example: a width of 400 px gives 400 / (4/3) = 300 px, and the cast truncates fractional
        // results. The height is always forced to EXACTLY, whatever the parent asked for.
        int newHeightSpec = MeasureSpec.makeMeasureSpec( (int) (parentWidthSize / aspectRatio), MeasureSpec.EXACTLY  );
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }

}
