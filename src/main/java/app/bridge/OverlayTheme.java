/*
 * Plain mutable holder of overlay styling in four tiers, primary to quaternary, each with a text
 * color, background drawable, typeface and text size, plus one outline background. Colors are
 * boxed Integers, so any of them may be null, and unset sizes stay 0.
 */
package app.bridge;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public final class OverlayTheme {

    public Integer primaryTextColor;
    public Integer secondaryTextColor;
    public Integer tertiaryTextColor;
    public Integer quaternaryTextColor;

    public ColorDrawable primaryBackground;
    public ColorDrawable secondaryBackground;
    public ColorDrawable tertiaryBackground;
    public ColorDrawable quaternaryBackground;
    public ColorDrawable outlineBackground;

    public Typeface primaryTypeface;
    public Typeface secondaryTypeface;
    public Typeface tertiaryTypeface;
    public Typeface quaternaryTypeface;

    public float primaryTextSize;
    public float secondaryTextSize;
    public float tertiaryTextSize;
    public float quaternaryTextSize;
}
