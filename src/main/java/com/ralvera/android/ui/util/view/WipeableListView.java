/*
 * A sticky-header list that stacks its rows from the bottom and lets a WipeEffect draw while that
 * effect is active. Every constructor creates the effect with the context cast to Activity, so the
 * view must be created from an Activity context. Enable and disable flip the effect's done flag,
 * and observers of the effect are added and removed through this view.
 */
package com.ralvera.android.ui.util.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ralvera.utils.observers.Observer;
import com.ralvera.WipeEffect;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WipeableListView extends StickyListHeadersListView {

    public WipeEffect wipeHelper;

    public WipeableListView(final Context context) {
        super(context);

        setUpWipeHelper();
    }

    public WipeableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setUpWipeHelper();
    }

    public WipeableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setUpWipeHelper();
    }

    private void setUpWipeHelper() {
        // Rows of the wrapped ListView fill from the bottom upward.
        getWrappedList().setStackFromBottom(true);

        wipeHelper = new WipeEffect((Activity) getContext(), this);
    }

    /**
     * enableWipe sets done to true and disableWipe sets it to false; what the flag changes is
     * decided inside WipeEffect.
     */
    public final void enableWipe() {
        wipeHelper.done = true;
    }

    public final void removeWipeObserver(final Observer<?> observer) {
        if (wipeHelper != null) {
            wipeHelper.removeObserver((Observer) observer);
        }
    }

    public final void disableWipe() {
        wipeHelper.done = false;
    }

    public final void addWipeObserver(final Observer<?> observer) {
        if (wipeHelper != null) {
            wipeHelper.addObserver((Observer) observer);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // While the effect is active it draws the frame, and the list is drawn normally only when
        // drawFrame returns false or the effect is inactive.
        if (wipeHelper.isActive()) {
            if (!wipeHelper.drawFrame(canvas)) {
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }
}
