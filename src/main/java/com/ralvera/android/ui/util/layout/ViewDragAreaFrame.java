/*
 * Hosts a view that the user can drag and that snaps to the nearest of four corners when released.
 * A ViewDragHelper exists only between attach and detach, so the touch, layout and scroll code
 * each check for it first. computeScroll steps the settle animation and records the first child's
 * position. The chosen corner lives in a static field, so every instance shares it and it outlives
 * a recreated view.
 */
package com.ralvera.android.ui.util.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.ralvera.ViewUtils;
import com.ralvera.android.ui.call.widget.VideoCallActiveView;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewDragAreaFrame extends FrameLayout implements VideoCallActiveView.DragAreaHost {
    // <editor-fold desc="Fields" defaultstate="collapsed">
    private static final Logger LOG = LoggerFactory.getLogger(ViewDragAreaFrame.class);
    /**
     * Starts at TopLeft and changes only when a drag is released.
     */
    private static Corner currentCorner = Corner.TopLeft;
    private Optional<ViewDragHelper> dragHelper = Optional.absent();
    /**
     * Position of the first child, copied in computeScroll.
     */
    private int childLeft;
    private int childTop;

    // </editor-fold>

    // <editor-fold desc="Construction" defaultstate="collapsed">
    public ViewDragAreaFrame(Context context) {
        this(context, null);
    }

    public ViewDragAreaFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewDragAreaFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // </editor-fold>

    // <editor-fold desc="Overrides" defaultstate="collapsed">
    // Once the first child is laid out and visible, slides it to the current corner.
    @Override
    public final void onLayoutReady() {
        // The listener runs after each layout pass and removes itself only once the helper exists
        // and the first child is visible, so the slide happens once, after both hold.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation") @Override public void onGlobalLayout() {
                View v = getChildAt(0);
                if(dragHelper.isPresent() && ViewUtils.isVisible(v)) {
                    dragHelper.get().smoothSlideViewTo(v,
                                       currentCorner.getLeft(ViewDragAreaFrame.this, v),
                                       currentCorner.getTop(ViewDragAreaFrame.this, v));

                    ViewTreeObserver obs = getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling returns true while a slide is still moving; an invalidate on the next
        // animation frame calls this method again to step it.
        if(dragHelper.isPresent() && dragHelper.get().continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(ViewDragAreaFrame.this);

        //noinspection ConstantConditions
        View v = getChildAt(0);
        if(v != null) {
            childLeft = v.getLeft();
            childTop = v.getTop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The helper is built on attach so it exists only while attached; 1.0 keeps the helper's
        // default touch sensitivity.
        dragHelper = Optional.of(ViewDragHelper.create(this, 1.0F, new SnapDragCallback()));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Aborting stops any slide in progress before the helper is dropped.
        if(dragHelper.isPresent()) dragHelper.get().abort();
        dragHelper = Optional.absent();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets the helper take a gesture away from the children once it recognises a drag.
        return dragHelper.isPresent() ? dragHelper.get().shouldInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Each child is placed where it already is, not where FrameLayout gravity would put
            // it, so a dragged position survives relayout.
            int childLeft = child.getLeft();
            int childTop = child.getTop();
            child.offsetLeftAndRight(this.childLeft);
            child.offsetTopAndBottom(this.childTop);
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

            if(dragHelper.isPresent()) {
                int currentCornerLeft = currentCorner.getLeft(this, child);
                int currentCornerTop = currentCorner.getTop(this, child);
                ViewDragHelper h = dragHelper.get();

                // When no drag or settle is running and the child is off its corner, for example
                // after a size change, it slides back to the corner.
                if(h.getViewDragState() == ViewDragHelper.STATE_IDLE &&
                        (currentCornerLeft != childLeft || currentCornerTop != childTop))
                    h.smoothSlideViewTo(child, currentCornerLeft, currentCornerTop);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(dragHelper.isPresent()) {
            ViewDragHelper h = dragHelper.get();
            h.processTouchEvent(ev);
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            // The event counts as handled when it lands on the view the helper has captured;
            // otherwise the frame's default handling decides.
            return h.isCapturedViewUnder(x, y) || super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Nested classes" defaultstate="collapsed">
    enum Corner {
        TopLeft, BottomLeft, TopRight, BottomRight;

        public static Corner closest(View container, int x, int y) {
            final int containerCenterX = container.getMeasuredWidth()/2;
            final int containerCenterY = container.getMeasuredHeight()/2;

            LOG.debug("Choosing corner: center (x = {}, y = {}), view (x = {}, y = {})",
                      containerCenterX, containerCenterY, x, y);

            // Comparisons are strict, so points on a center line count as right or bottom; in a
            // 1000 x 600 container the center is (500, 300), and (700, 100) gives TopRight.
            return x < containerCenterX ?
                    y < containerCenterY ? TopLeft : BottomLeft :
                    y < containerCenterY ? TopRight : BottomRight;
        }

        /**
         * Left corners sit at x 0 and right corners flush with the right edge: a 200-wide child in
         * a 1000-wide container gets 800.
         */
        public final int getLeft(View container, View child) {
            switch(this) {
                case TopLeft:
                case BottomLeft:
                    return 0;
                default:
                    return container.getMeasuredWidth() - child.getMeasuredWidth();
            }
        }

        public final int getTop(View container, View child) {
            switch(this) {
                case TopLeft:
                case TopRight:
                    return 0;
                default:
                    return container.getMeasuredHeight() - child.getMeasuredHeight();
            }
        }
    }

    /**
     * Lets any child be captured and dragged within the frame's bounds, then snaps it to a corner
     * on release.
     */
    final class SnapDragCallback extends ViewDragHelper.Callback {
        public boolean d() {
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the left edge between 0 and the spare width, e.g. 0 to 800 for a 200-wide
            // child in a 1000-wide frame.
            return Math.min(Math.max(left, 0), getMeasuredWidth() - child.getMeasuredWidth());
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, 0), getMeasuredHeight() - child.getMeasuredHeight());
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A child as large as the frame gets a range of 0 on that axis.
            return getMeasuredWidth() - child.getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getMeasuredHeight() - child.getMeasuredHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            if(dragHelper.isPresent()) {
                ViewDragHelper helper = dragHelper.get();
                // Example with a 1000 x 600 frame and a 200 x 150 child released at (450, 300):
                // its center (550, 375) is right of and below (500, 300), so BottomRight is stored
                // and the child settles at (800, 450).
                int left = Math.min(Math.max(releasedChild.getLeft(), 0), getMeasuredWidth());
                int centerX = left + (releasedChild.getMeasuredWidth() / 2);
                int top = Math.min(Math.max(releasedChild.getTop(), 0), getMeasuredHeight());
                int centerY = top + (releasedChild.getMeasuredHeight() / 2);
                Corner highlightCorner = Corner.closest(ViewDragAreaFrame.this, centerX, centerY);
                currentCorner = highlightCorner;
                LOG.debug("Snapped corner: {}", highlightCorner);
                helper.settleCapturedViewAt(highlightCorner.getLeft(ViewDragAreaFrame.this, releasedChild),
                        highlightCorner.getTop(ViewDragAreaFrame.this, releasedChild));
            }
            // The redraw starts the computeScroll loop that steps the settle animation.
            invalidate();
        }
    }

    // </editor-fold>
}
