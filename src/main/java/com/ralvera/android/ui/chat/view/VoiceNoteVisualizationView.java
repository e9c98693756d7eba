/*
 * Animated wave background for voice notes: it builds a WaveDrawable from color and dimension
 * resources, installs it as the view background, and runs its animation only while the view is
 * visible. setVisibility starts the animation on VISIBLE and ends a running animator otherwise.
 */
package com.ralvera.android.ui.chat.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralvera.VersionUtils;
import com.ralvera.WaveDrawable;
import com.ralvera.android.R;

public class VoiceNoteVisualizationView extends View {

    private final WaveDrawable waveDrawable;

    public VoiceNoteVisualizationView(Context context) {
        this(context, null);
    }

    public VoiceNoteVisualizationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public VoiceNoteVisualizationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final int backgroundColor = context.getResources().getColor(R.color.wiper_aqua_button);
        final int allWavesWidth = (int) getResources().getDimension(R.dimen.voice_note_all_waves_width);
        final int buttonSmallSize = (int) getResources().getDimension(R.dimen.voice_note_button_small_size);
        final int buttonAnimatedSize = (int) getResources().getDimension(R.dimen.voice_note_button_animated_size);
        final int waveWidth = (int) getResources().getDimension(R.dimen.voice_note_wave_width);

        // The second argument is half the small button size plus the full waves width, e.g. a 48
        // px button and 30 px of waves give 24 + 30 = 54; each dimension is truncated to int
        // first.
        this.waveDrawable = new WaveDrawable(backgroundColor, buttonSmallSize / 2 + allWavesWidth,
                buttonAnimatedSize / 2, waveWidth, allWavesWidth);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (VersionUtils.isJellyBeanOrLater()) {
            setBackground(this.waveDrawable);
        } else {
            setBackgroundDrawable(this.waveDrawable);
        }
        // The interpolator is set before the start call below.
        this.waveDrawable.interpolator = new LinearInterpolator();
        if (getVisibility() == View.VISIBLE) {
            this.waveDrawable.start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            this.waveDrawable.start();
        } else {
            WaveDrawable drawable = this.waveDrawable;
            if (drawable.animator != null && drawable.animator.isRunning()) {
                drawable.animator.end();
            }
        }

        super.setVisibility(visibility);
    }

}
