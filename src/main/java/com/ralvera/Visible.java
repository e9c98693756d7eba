/*
 * Anything with a visibility value, plus an ordering and a mapper over that value for Guava
 * collections.
 */
package com.ralvera;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import com.google.common.base.Function;

public interface Visible {

    public static final Ordering<Visible> ORDERING = Ordering.from(new VisibleComparator());
    public static final Function<Visible, Float> VISIBLE_FN = new VisibleMapper();

    public float getVisible();

    public void setOnVisibleListener(VisibilityListener listener);

    public final static class VisibleComparator implements Comparator<Visible> {

        @Override
        public int compare(Visible left, Visible right) {
            // Ascending order. Float.compare places NaN above every other value and -0.0 below
            // 0.0.
            return Float.compare(left.getVisible(), right.getVisible());
        }

    }

    public final static class VisibleMapper implements Function<Visible, Float> {

        @Override
        public Float apply(Visible input) {
            return input.getVisible();
        }

    }

}
