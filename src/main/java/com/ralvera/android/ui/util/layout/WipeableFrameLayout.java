/*
 * Draws a WipeEffect over the frame's normal drawing and keeps redrawing while the effect reports
 * more frames. Every constructor builds the effect with the context cast to Activity, so the view
 * must be created with an Activity context or construction throws ClassCastException.
 */
package com.ralvera.android.ui.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralvera.WipeEffect;

public class WipeableFrameLayout extends FrameLayout {
    // <editor-fold desc="Fields" defaultstate="collapsed">
    private WipeEffect wipeAnimator;

    // </editor-fold>

    // <editor-fold desc="Construction" defaultstate="collapsed">
    public WipeableFrameLayout(Context context) {
        super(context);
        initWipe();
    }

    public WipeableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWipe();
    }

    public WipeableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWipe();
    }

    private void initWipe() {
        wipeAnimator = new WipeEffect((Activity) getContext(), this);
    }

    // </editor-fold>

    // <editor-fold desc="Overrides" defaultstate="collapsed">
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // After the children are drawn an active effect paints its frame on top, and a true result
        // requests the next frame through invalidate.
        if(wipeAnimator.isActive() && wipeAnimator.drawFrame(canvas)) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The same step for the view's own drawing, which the framework calls only when the view
        // is not marked will-not-draw.
        if(wipeAnimator.isActive() && wipeAnimator.drawFrame(canvas)) {
            invalidate();
        }
    }

    // </editor-fold>
}
