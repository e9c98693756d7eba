/*
 * A CoordinatorLayout behavior for a FloatingActionButton that overrides nothing, so the base
 * Behavior's defaults apply. The two-argument constructor is the form CoordinatorLayout calls when
 * a behavior class is named in layout XML.
 */
package com.ralvera.android.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/** This view behavior does nothing. */
public class DummyBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public DummyBehavior() {
    }

    public DummyBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
