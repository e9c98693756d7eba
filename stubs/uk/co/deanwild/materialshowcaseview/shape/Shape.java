/*
 * Stand-in for the shape interface of MaterialShowcaseView (uk.co.deanwild:materialshowcaseview,
 * which no Maven registry serves): what the showcase leaves clear around its target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {
    /** Draws the shape centred on (x, y). */
    void draw(Canvas canvas, Paint paint, int x, int y);
}
