/*
 * Draws a filled circle in an animatable color with a PauseDrawable on top, inside a frame that
 * measures itself square. toggle() builds one AnimatorSet that moves the circle color through the
 * COLOR property and the drawable's PROGRESS property together, then flips paused. setColor and
 * the drawable callback both lead to a redraw, and onDraw paints the circle before the drawable.
 * onSizeChanged stores the size that onDraw reads and sets the drawable's bounds, so nothing
 * useful is drawn before the first size change.
 */
package com.ralvera.android.ui.util.animation;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ralvera.PauseDrawable;
import com.ralvera.ToggleAnimatorListener;
import com.ralvera.VersionUtils;

/**
 * A square view that draws a play/pause drawable on top of a colored circle.
 */
public class PlayPauseView extends FrameLayout {
    // <editor-fold desc="Fields" defaultstate="collapsed">
    public final static Property<PlayPauseView, Integer> COLOR = new Property<PlayPauseView, Integer>(Integer.class,
                                                                                                      "color") {
        // get and set go through the private accessors so ObjectAnimator can animate the color via
        // this Property; set calls setColor, which invalidates on every animation frame.
        @Override
        public Integer get(PlayPauseView object) {return object.getColor();}

        @Override
        public void set(PlayPauseView object, Integer value) {object.setColor(value);}
    };
    private final Paint paint = new Paint();
    public final int playColor;
    public final int pauseColor;
    public final PauseDrawable playPauseDrawable;
    private int color;
    /**
     * Tells toggle which targets to animate to; it starts as the opposite of the drawable's
     * reversed flag and is flipped on each toggle.
     */
    public boolean paused;
    /**
     * Holds the running toggle animation so a quick second toggle cancels it instead of running
     * two sets on the same properties at once.
     */
    public AnimatorSet animatorSet;
    private int viewWidth;
    private int viewHeight;

    // </editor-fold>

    // <editor-fold desc="Construction" defaultstate="collapsed">
    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // FrameLayout skips onDraw by default; without this the circle and the drawable would
        // never be painted.
        setWillNotDraw(false);

        color = getResources().getColor(android.R.color.transparent);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        playPauseDrawable = new PauseDrawable(context);
        // With this view as callback, the drawable's invalidation requests reach this view, and
        // verifyDrawable below accepts them.
        playPauseDrawable.setCallback(this);
        paused = !playPauseDrawable.reversed;

        playColor = getResources().getColor(android.R.color.transparent);
        pauseColor = getResources().getColor(android.R.color.transparent);
    }

    // </editor-fold>

    // <editor-fold desc="Properties" defaultstate="collapsed">
    private int getColor() { return color; }

    private void setColor(int color) {
        this.color = color;
        invalidate();
    }

    // </editor-fold>

    /**
     * Switches between the play and the pause figure with a short animation and flips paused.
     */
    public void toggle() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        animatorSet = new AnimatorSet();
        // Targets are picked from paused before it is flipped below: when paused, color goes to
        // pauseColor and progress to 1, otherwise to playColor and 0. Flipping first would swap
        // the targets.
        final ObjectAnimator colorAnim = ObjectAnimator.ofInt(this, COLOR, paused ? pauseColor : playColor);
        colorAnim.setEvaluator(new ArgbEvaluator());
        final ObjectAnimator progressAnim = ObjectAnimator.ofFloat(playPauseDrawable, PauseDrawable.PROGRESS, paused ? 1f : 0f);
        progressAnim.addListener(new ToggleAnimatorListener(playPauseDrawable));
        paused = !paused;
        // Both animators share the set's 200 ms duration and decelerating curve, so color and
        // shape finish together.
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(200);
        animatorSet.playTogether(colorAnim, progressAnim);
        animatorSet.start();
    }

    // <editor-fold desc="Measuring" defaultstate="collapsed">
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);

        // Radius is half the shorter side, e.g. a 120 x 100 view gives a 50 px circle centered at
        // (60, 50).
        float radius = Math.min(viewWidth, viewHeight) / 2.0F;
        canvas.drawCircle(viewWidth / 2.0F, viewHeight / 2.0F, radius, paint);
        playPauseDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measures as a frame would, then shrinks both sides to the smaller one, e.g. 300 x 200
        // becomes 200 x 200.
        int squareDimension = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(squareDimension, squareDimension);
    }

    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        playPauseDrawable.setBounds(0, 0, w, h);
        viewWidth = w;
        viewHeight = h;

        // On Lollipop and later the outline becomes an oval of the view's size and content is
        // clipped to it, so clipping follows the circle; older versions skip this.
        if(VersionUtils.isLollipopOrLater()) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }

    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == playPauseDrawable || super.verifyDrawable(who);
    }
    // </editor-fold>
}
