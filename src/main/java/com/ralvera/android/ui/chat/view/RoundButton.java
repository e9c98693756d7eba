/*
 * Image button with a round background that centers its image, scaled down if needed, inside the
 * button.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ralvera.android.R;

public class RoundButton extends ImageButton {

    public RoundButton(Context context) {
        // Both shorter constructors chain to the three-argument one, so the styling below is
        // applied on every path.
        this(context, null);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ScaleType.CENTER_INSIDE);
        setAdjustViewBounds(false);
        setBackgroundResource(R.drawable.round_button_background);
    }

}
