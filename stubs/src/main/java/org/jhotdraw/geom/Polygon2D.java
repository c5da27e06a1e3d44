package org.jhotdraw.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Stand-in for JHotDraw's polygon (not served here): a closed polygon of float points. Its path
 * is MOVETO the first point, LINETO each further point, then CLOSE.
 */
public abstract class Polygon2D {
    public int npoints;

    public abstract void addPoint(float x, float y);

    public abstract boolean contains(Point2D point);

    public abstract PathIterator getPathIterator(AffineTransform transform);

    public static class Float extends Polygon2D {
        /**
         * The points are kept in private arrays here, where JHotDraw's Polygon2D.Float has xpoints
         * and ypoints as public fields that callers may read and write directly.
         */
        private float[] xpoints = new float[4];
        private float[] ypoints = new float[4];

        public void addPoint(float x, float y) {
            if (npoints == xpoints.length) {
                xpoints = java.util.Arrays.copyOf(xpoints, npoints * 2);
                ypoints = java.util.Arrays.copyOf(ypoints, npoints * 2);
            }
            xpoints[npoints] = x;
            ypoints[npoints] = y;
            npoints++;
        }

        private Path2D.Float path() {
            Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
            for (int i = 0; i < npoints; i++) {
                if (i == 0) {
                    path.moveTo(xpoints[i], ypoints[i]);
                } else {
                    path.lineTo(xpoints[i], ypoints[i]);
                }
            }
            if (npoints > 0) {
                path.closePath();
            }
            return path;
        }

        public boolean contains(Point2D point) {
            return path().contains(point);
        }

        public PathIterator getPathIterator(AffineTransform transform) {
            return path().getPathIterator(transform);
        }
    }
}
