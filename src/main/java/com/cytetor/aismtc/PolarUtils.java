package com.cytetor.aismtc;

/**
 * Static angle helpers working in degrees.
 */
public class PolarUtils {
    /*
     * Get angle [-180, 180]° with reference to x axis
     */
    public static float getAngle(float x, float y) {
        // atan2 takes y first and returns (-180, 180] here, e.g. (0, 1) gives 90.
        return (float) (Math.toDegrees(Math.atan2(y, x)));
    }

    // Compute the opposite distance of the right angle triangle
    public static float getOppositeDistance(float angle, float distance) {
        // The tangent is unbounded at these angles, so 0 is returned instead.
        if (angle == 90 || angle == 270) {
            return 0;
        } else {
            // opposite = adjacent * tan(angle)
            return distance * (float) (Math.tan(Math.toRadians(angle > 180 ? angle - 360 : angle)));
        }
    }

    public static float addAngle(float anglePart1, float anglePart2) {
        float angle = anglePart1 + anglePart2;
        // Only one wrap: sums in [-360, 720] land in [0, 360].
        if (angle < 0) {
            angle += 360;
        } else if (angle > 360) {
            angle -= 360;
        }
        return angle;
    }
}
