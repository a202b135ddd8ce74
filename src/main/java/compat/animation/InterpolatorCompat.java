/*
 * Static factories for platform PathInterpolator easing curves. createCubic forwards its four
 * control coordinates to the nested class's cubic Bézier factory, and the nested class wraps each
 * PathInterpolator constructor: quadratic, cubic, or an arbitrary Path.
 */
package compat.animation;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class InterpolatorCompat {

    public static Interpolator createCubic(float controlX1, float controlY1, float controlX2, float controlY2) {
        return PathInterpolatorCompat.createCubicBezier(controlX1, controlY1, controlX2, controlY2);
    }

    public static abstract class PathInterpolatorCompat {

        /**
         * One control point gives a quadratic Bézier curve running from (0,0) to (1,1).
         */
        public static PathInterpolator createQuad(float controlX, float controlY) {
            return new PathInterpolator(controlX, controlY);
        }

        public static PathInterpolator createCubicBezier(float controlX1, float controlY1, float controlX2, float controlY2) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        }

        public static PathInterpolator createFromPath(Path path) {
            return new PathInterpolator(path);
        }
    }
}
