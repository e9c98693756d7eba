/*
 * Draws a stroked vector outline that repeatedly traces itself in and then erases itself, as a
 * loading spinner. When the view gets a size, a task on the shared application executor loads the
 * vector resource, renders it into path segments fitted to the padded content box, and swaps them
 * into the volatile segment list. onDraw clips each segment with a dash effect whose length
 * depends on the time since startTime, then requests the next frame. The loop therefore runs only
 * while segments exist and startTime is set, which the constructor and setVisibility control.
 */
package com.ralvera.android.ui.util.view.spinner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.SvgUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperSpinnerView extends View {
    private static final Logger LOG = LoggerFactory.getLogger(WiperSpinnerView.class);

    private static final ListeningExecutorService EXECUTOR = WiperApplication.getInstance().executor;
    private static final Interpolator INTERPOLATOR = new LinearInterpolator();

    /**
     * White anti-aliased stroke, also handed to the renderer; onDraw replaces its path effect for
     * every segment it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only ever replaced as a whole list by the sizing task, so onDraw iterates either the old set
     * or the new one.
     */
    private volatile List<SvgUtils.SvgPath> segments = new ArrayList<>();
    private final SvgUtils svgRenderer = new SvgUtils(paint);

    private int width;
    private int height;

    /**
     * Serialises sizing tasks so two quick size changes cannot write width, height and the
     * renderer at the same time.
     */
    private final Object lock = new Object();
    /**
     * A value of -1 means stopped; onDraw animates only while this is positive. The constructor
     * starts it for a view built visible, and setVisibility changes it after that.
     */
    private long startTime = -1;

    public WiperSpinnerView(Context context) {
        this(context, null);
    }

    public WiperSpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WiperSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // A view inflated visible gets no setVisibility change, so its loop starts here.
        if (getVisibility() == VISIBLE) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Both calls may be made off the UI thread; from Jelly Bean on, the redraw is timed to the
     * next animation frame.
     */
    private void postInvalidateCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidate();
        } else {
            postInvalidateOnAnimation();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no segments yet the loop stops here without posting a frame; the sizing task's own
        // invalidate restarts it once segments arrive.
        if (startTime > 0 && !segments.isEmpty()) {
            final long halfPeriod = 2000L;
            final long loopPeriod = 2 * halfPeriod;
            // A 4000 ms loop: 5000 ms after start gives timeDiff 1000, in the draw-in half; 7000
            // ms gives 3000, in the draw-out half.
            final long timeDiff = (System.currentTimeMillis() - startTime) % loopPeriod;

            final int canvasSave = canvas.save();
            // Segments were rendered for the content box, so drawing starts at the padding corner.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            // Progress within the current half: timeDiff 3000 gives 3000 % 2000 = 1000, so 0.5;
            // the min and max keep it within 0..1.
            final float pathFractionMax = Math.min(1, (timeDiff % halfPeriod) * 1F / halfPeriod);
            final float pathFraction = Math.max(0, pathFractionMax);

            for (SvgUtils.SvgPath path : segments) {
                final float length = path.length;
                // A linear interpolator returns its input unchanged, and every segment gets the
                // same fraction, so all segments advance together.
                final float fraction = INTERPOLATOR.getInterpolation(pathFraction);
                final float drawLength = fraction * length;
                // first half draws the path in, second half draws it out
                if (timeDiff < halfPeriod) {
                    // Dash of drawLength on, then length off: at fraction 0.5 the first half of
                    // the segment shows, growing toward its end.
                    paint.setPathEffect(new DashPathEffect(new float[] {drawLength, length}, 0));
                } else {
                    // Zero on, drawLength off, then length on: the first drawLength of the segment
                    // is hidden, so the segment vanishes from its start toward its end.
                    paint.setPathEffect(new DashPathEffect(new float[] {0, drawLength, length, 0}, 0));
                }
                canvas.drawPath(path.path, paint);
            }
            canvas.restoreToCount(canvasSave);

            // Requesting the next frame from inside onDraw is what keeps the animation running.
            postInvalidateCompat();
        }

    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // w and h are captured per call, so each later size change queues another task with its
        // own size.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Load SVG
                final Context context = getContext();
                svgRenderer.createFromResource(context, R.raw.w, PreserveAspectRatio.LETTERBOX);

                // Render on background thread
                final List<SvgUtils.SvgPath> newSegments;
                synchronized (lock) {
                    // Content size excludes padding, matching the translate in onDraw.
                    width = w - getPaddingLeft() - getPaddingRight();
                    height = h - getPaddingTop() - getPaddingBottom();

                    newSegments = svgRenderer.renderIntoSegments(width, height);

                    for (SvgUtils.SvgPath segment : newSegments) {
                        final Path path = segment.path;
                        // Each path is rebuilt from its measure as one continuous piece from 0 to
                        // its full length, beginning with a move to its start point.
                        path.reset();
                        segment.measure.getSegment(0, segment.length, path, true);
                        // A zero-length relative line adds an operation to the path without
                        // changing its shape.
                        path.rLineTo(0, 0);
                    }
                    segments = newSegments;

                    // Posts a redraw so a visible spinner starts animating with the new segments.
                    postInvalidateCompat();
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change, compared before super stores the new visibility.
        if (getVisibility() != visibility) {
            if (visibility == VISIBLE) {
                LOG.debug("starting animation");
                // Restarting from the current time makes the outline draw in from nothing again.
                startTime = System.currentTimeMillis();
                postInvalidateCompat();
            } else {
                LOG.debug("stopping animation");
                // With -1 the posted redraw draws nothing and posts no further frames.
                startTime = -1;
                postInvalidateCompat();
            }
        }
        super.setVisibility(visibility);
    }
}
