/*
 * A circular progress indicator: a ProgressWheel rotated without end by an ObjectAnimator, with a
 * centred percentage label on top. The wheel's arc is fixed at 0.8, and the motion comes from
 * rotating the whole wheel once per second. The animation starts in the constructor, restarts on
 * attach if it is not running, and is cancelled on detach. setProgress changes only the label text
 * and its visibility.
 */
package com.ralvera.android.ui.chat.cell;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.DimensionValue;
import com.ralvera.ViewUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

public class TurboSpinner extends FrameLayout {

    private static final DimensionValue BAR_WIDTH_DP = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);

    private final TextView percentLabel;
    private final ProgressWheel wheel;
    private final ObjectAnimator rotationAnimator;

    public TurboSpinner(Context context) {
        this(context, null);
    }

    public TurboSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurboSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TextView label = new TextView(context);
        label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        label.setTextColor(context.getResources().getColor(R.color.wiper_white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setText("0%");
        this.percentLabel = label;

        ProgressWheel wheel = new ProgressWheel(context);
        wheel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        wheel.setBackgroundResource(R.drawable.view_circle_progressbar_background);
        wheel.setBarColor(context.getResources().getColor(android.R.color.white));
        wheel.setBarWidth(BAR_WIDTH_DP.toPixels(context));
        wheel.setInstantProgress(0.8F);

        // Spins the wheel from 0 to 360 degrees every 1000 ms, restarting forever.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(wheel, View.ROTATION, .0f, 360.0f);
        animator.setDuration(1000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        this.rotationAnimator = animator;
        this.wheel = wheel;

        // The wheel is added first so the label draws above it.
        this.addView(this.wheel);
        this.addView(percentLabel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        rotationAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: w 100, h 80, a 3 dp bar at density 2 (6 px) and no padding give 80 - 6 = 74.
        int radius = Math.min(w, h) - BAR_WIDTH_DP.toPixels(getContext()) - getPaddingTop() - getPaddingBottom();
        wheel.setCircleRadius(radius);
    }

    public void setIndeterminate(boolean indeterminate) {
        ViewUtils.setVisibleOrGone(percentLabel, !indeterminate);
    }

    public void setProgress(float progress) {
        // Clamps to 0..1, then truncates to a whole percent: 0.456 gives 45, 1.7 gives 100, and
        // -0.2 gives 0, which hides the label.
        int intProgress = (int) (Math.max(Math.min(progress, 1.0F), 0.0F) * 100.0F);
        setIndeterminate(intProgress == 0);
        percentLabel.setText(intProgress + "%");
    }
}
