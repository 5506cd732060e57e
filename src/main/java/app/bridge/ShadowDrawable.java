package app.bridge;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawable extends Drawable {
    public static final double COS_45_DEGREES;

    static {
        COS_45_DEGREES = Math.cos(Math.toRadians(45.0));
    }

    /**
     * When b is set, adds (1 - cos 45°) of n2 to n; n=4, n2=10 gives about 6.93.
     */
    public static float calculateOffset(final float n, final float n2, final boolean b) {
        float n3;
        if (b) {
            n3 = (float)((1.0 - ShadowDrawable.COS_45_DEGREES) * n2 + n);
        }
        else {
            n3 = n;
        }
        return n3;
    }

    /**
     * Always 1.5 times n, plus the same corner term when b is set; n=4, n2=10 gives about 8.93.
     */
    public static float calculateExtent(final float n, final float n2, final boolean b) {
        float n3;
        if (b) {
            n3 = (float)(n * 1.5f + (1.0 - ShadowDrawable.COS_45_DEGREES) * n2);
        }
        else {
            n3 = n * 1.5f;
        }
        return n3;
    }
}
