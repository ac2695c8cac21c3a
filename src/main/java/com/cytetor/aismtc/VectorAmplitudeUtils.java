package com.cytetor.aismtc;

public class VectorAmplitudeUtils {
    /**
     * Maps t so that the arc from a up to b collapses to its middle and the remaining arc is
     * stretched over ±180. Example a=-30, b=30, t=90: AB=0, BT=60, AB2=60, result 180*60/150=72.
     */
    public static float convertAngle(float a, float b, float t) {
        /*
        A' = concave polar position of Audiomoth
        B' = concave polar position of Target
        T = Angle of the Target
        A = Angle (-180..180°) of A(-180°)
        B = Angle (-180..180°) of B(180°)
        */

        float AB = getMiddleAngle(a, b);
        float AT = getAngleDiff(t, a);
        float BT = getAngleDiff(b, t);
        float AB2 = getAngleDiff(a, b);

        // DOUBLE PROTECTION
        if (isAngleBetween(a, b, t))
            return AB;
        else if (BT < AT) {
            // 180 - AB2/2 is half the outside arc, so BT becomes a fraction of 180.
            float T2 = AB + 180 * BT / (180 - AB2 / 2);
            if (T2 > +180) // wrap angle to point at Target
                return T2 - 180 + -180; // SAME AS=> T2-2*180
            else
                return T2;
        } else {
            float T2 = AB - 180 * AT / (180 - AB2 / 2);
            if (T2 < -180) // wrap angle to point at Target
                return 180 - (-180 - T2); // SAME AS=> T2+2*180
            else
                return T2;
        }
    }

    /**
     * Inverse of convertAngle for the same a and b: a=-30, b=30, t2=72 gives 30 + 72*150/180 = 90.
     */
    public static float convertAngleBack(float a, float b, float t2) {
        /*
        A' = concave polar position of Audiomoth
        B' = concave polar position of Target
        T' = Convex angle of the Target
        A = Angle (-180..180°) of A(-180°)
        B = Angle (-180..180°) of B(180°)
        */
        float AB = getMiddleAngle(a, b);
        float AB2 = getAngleDiff(a, b);
        float ABT = getAngleDiff(AB, t2);
        float ABT2 = getAngleDiff(t2, AB);

        // DOUBLE PROTECTION
        if (ABT < ABT2) {
            float T = b + ABT * (180 - AB2 / 2) / 180;
            if (T > 180) // wrap angle to point at Target
                return T - 180 + -180; // SAME AS=> T-2*180
            else
                return T;
        } else {
            float T = a - ABT2 * (180 - AB2 / 2) / 180;
            if (T < -180) // wrap angle to point at Target
                return 180 - (-180 - T); // SAME AS=> T+2*180
            else
                return T;
        }
    }

    /**
     * Wrapped once into [-180, 180]; a=-170, t=30 gives -200, returned as 160.
     */
    public static float doRotation(float a, float t) {
        float b = a - t;

        // DOUBLE PROTECTION FOR -180..180° AUDIOMOTH:
        if (b > 180)
            return b - 180 + -180; // SAME AS=> b-2*180
        else if (b < -180)
            return 180 - (-180 - b); // SAME AS=> b+2*180
        else
            return b;
    }

    /**
     * Distance going upward from a to b, crossing ±180 when b is below a: (170, -170) gives 20.
     */
    private static float getAngleDiff(float a, float b) {
        if (a <= b)
            return b - a;
        else
            return ((180 - a) + (b + 180));
    }

    /**
     * Midpoint in that same direction; (160, -140) gives 190, wrapped to -170.
     */
    private static float getMiddleAngle(float a, float b) {
        if (a <= b)
            return a + (b - a) / 2;
        else {
            float result = a + ((180 - a) + (b + 180)) / 2;
            if (result > 180) // wrap angle to point at Target
                return result - 180 + -180;
            else
                return result;
        }
    }

    /**
     * Inclusive at both ends; when b is below a the arc crosses ±180.
     */
    private static boolean isAngleBetween(float a, float b, float t) {
        if (b < a) {          // ... => -180 | b ... c | 180 =>
            if ((t >= a && t <= 180) || (t <= b && t >= -180))
                return true;
            else
                return false;
        } else {         // -180 ... a c b ... 180
            if (t >= a && t <= b)
                return true;
            else
                return false;
        }
    }
}
