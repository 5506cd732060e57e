package app.bridge;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawable extends Drawable {
    public static final double COS_45_DEGREES;

    static {
        COS_45_DEGREES = Math.cos(Math.toRadians(45.0));
    }

    /**
     * When addCornerPadding is set, adds (1 - cos 45°) of cornerRadius to shadowSize; shadowSize=4,
     * cornerRadius=10 gives about 6.93.
     */
    public static float calculateOffset(final float shadowSize, final float cornerRadius, final boolean addCornerPadding) {
        float offset;
        if (addCornerPadding) {
            offset = (float)((1.0 - ShadowDrawable.COS_45_DEGREES) * cornerRadius + shadowSize);
        }
        else {
            offset = shadowSize;
        }
        return offset;
    }

    /**
     * Always 1.5 times shadowSize, plus the same corner term when addCornerPadding is set;
     * shadowSize=4, cornerRadius=10 gives about 8.93.
     */
    public static float calculateExtent(final float shadowSize, final float cornerRadius, final boolean addCornerPadding) {
        float extent;
        if (addCornerPadding) {
            extent = (float)(shadowSize * 1.5f + (1.0 - ShadowDrawable.COS_45_DEGREES) * cornerRadius);
        }
        else {
            extent = shadowSize * 1.5f;
        }
        return extent;
    }
}
