/*
 * Pairs an amount with a TypedValue unit and converts it to whole pixels using a Context's display
 * metrics. The float result is truncated: 11 dp at density 1.5 is 16.5, returned as 16.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class DimensionValue {

    public final int value;
    public final int unit;

    private DimensionValue(int value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    public static DimensionValue of(int value, int unit) {
        return new DimensionValue(value, unit);
    }

    public int toPixels(Context context) {
        return toPixels(value, unit, context);
    }

    public static int toPixels(int value, int unit, Context context) {
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
    }
}
