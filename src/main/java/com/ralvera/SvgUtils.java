/*
 * Turns an SVG resource into a list of stroked paths. createFromResource parses and stores the
 * SVG, and renderIntoSegments renders it into an SvgPathCanvas that appends each drawn path to the
 * shared paths list. Each SvgPath measures its path's length and integer bounds when it is built.
 * The recorded paints take this object's stroke width.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Region;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgUtils {
    public static final Logger log = LoggerFactory.getLogger(SvgUtils.class);

    /**
     * Filled by SvgPathCanvas during renderIntoSegments and cleared at the start of each render.
     */
    public final List<SvgUtils.SvgPath> paths = new ArrayList();
    public final Paint paint;
    public SVG svg;

    public SvgUtils(Paint paint) {
        this.paint = paint;
    }

    /** Loads the SVG of a raw resource; on a parse error the previous one stays. */
    public void createFromResource(Context context, int rawResId, PreserveAspectRatio ratio) {
        try {
            svg = SVG.getFromResource(context, rawResId);
            svg.setDocumentPreserveAspectRatio(ratio);
        } catch (SVGParseException e) {
            log.error("Could not parse the SVG resource " + rawResId, e);
        }
    }

    /** Renders the SVG scaled into width x height and returns each stroked path it draws. */
    public List<SvgUtils.SvgPath> renderIntoSegments(int width, int height) {
        paths.clear();
        // Requires svg to be set, so createFromResource must have succeeded first.
        svg.renderToCanvas(new SvgPathCanvas(this, width, height, paint.getStrokeWidth()));
        // A copy is returned so the caller's list does not change when the next render clears
        // paths.
        return new ArrayList<SvgUtils.SvgPath>(paths);
    }

    public static final class SvgPath {
        public final Path path;
        private final Paint paint;
        private final Rect bounds;
        public final float length;
        public final PathMeasure measure;
        /**
         * Shared by all instances and reused in each constructor only to compute bounds.
         */
        private static final Region scratchRegion = new Region();
        /**
         * A clip covering the full int range, so setPath keeps the whole path area when the bounds
         * are computed.
         */
        private static final Region unboundedRegion = new Region(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

        public SvgPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
            // The path is measured without forcing it closed, so an open contour gets no closing
            // segment; getLength gives the length of the first contour only.
            this.measure = new PathMeasure(path, false);
            this.length = this.measure.getLength();
            scratchRegion.setPath(path, unboundedRegion);
            this.bounds = scratchRegion.getBounds();
        }

        @Override
        public final boolean equals(Object object) {
            if(object == this) {
                return true;
            } else if(!(object instanceof SvgPath)) {
                return false;
            } else {
                SvgPath other = (SvgPath)object;
                // The length is compared with Float.compare, so NaN equals NaN and 0.0f differs
                // from -0.0f.
                return this instanceof SvgPath && (this.path == null?other.path == null:this.path.equals(other.path)) && (this.paint == null?other.paint == null:this.paint.equals(other.paint)) && (this.bounds == null?other.bounds == null:this.bounds.equals(other.bounds)) && Float.compare(this.length, other.length) == 0 && (this.measure == null?other.measure == null:this.measure.equals(other.measure));
            }
        }

        @Override
        public final int hashCode() {
            // Each field folds in as result * 59 plus its hash, with 43 standing in for a null
            // field.
            byte result = 1;
            int result1 = result * 59 + (this.path == null?43:this.path.hashCode());
            result1 = result1 * 59 + (this.paint == null?43:this.paint.hashCode());
            result1 = result1 * 59 + (this.bounds == null?43:this.bounds.hashCode());
            result1 = result1 * 59 + Float.floatToIntBits(this.length);
            result1 = result1 * 59 + (this.measure == null?43:this.measure.hashCode());
            return result1;
        }

        @Override
        public final String toString() {
            return "SvgUtils.SvgPath(path=" + this.path + ", paint=" + this.paint + ", bounds=" + this.bounds + ", length=" + this.length + ", measure=" + this.measure + ")";
        }
    }
}
