package com.ralvera.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ralvera.android.ui.animation.WipeAnimation;
import com.ralvera.utils.observers.Observer;

/**
 * Chat list that can play the wipe animation over its content; observers hear when a wipe ends.
 * Its context must be an Activity.
 */
public class WipeableListView extends StickyListHeadersListView {
    private WipeAnimation wipeAnimation;

    public WipeableListView(Context context) {
        super(context);
        init();
    }

    public WipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        wipeAnimation = new WipeAnimation((Activity) getContext(), this);
    }

    public void addObserver(Observer<? super WipeAnimation> observer) {
        wipeAnimation.addObserver(observer);
    }

    public void removeObserver(Observer<? super WipeAnimation> observer) {
        wipeAnimation.removeObserver(observer);
    }

    public boolean isWiping() {
        return wipeAnimation.isRunning();
    }

    public void startAnimation() {
        wipeAnimation.start();
    }

    public void onPause() {
        wipeAnimation.setPaused(true);
    }

    public void onResume() {
        wipeAnimation.setPaused(false);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isWiping() && wipeAnimation.draw(canvas)) {
            invalidate();
        } else {
            super.draw(canvas);
        }
    }
}
