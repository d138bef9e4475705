package im.crisp.client.internal.scheduling;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Utility class for manipulating colors, especially for ripple effects.
 */
public final class ColorHelper {

    /**
     * Returns the color with a specified alpha value.
     *
     * @param color  The original color.
     * @param alpha  The alpha value (between 0.0 and 1.0).
     * @return       A new color with the specified alpha.
     */
    public static int withAlpha(int color, float alpha) {
        // Alpha 0.12 becomes Math.round(30.6) = 31, and the RGB channels of the input are kept.
        return Color.argb(floatToAlphaByte(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Creates a {@link ColorStateList} for the ripple effect based on the given color.
     *
     * @param color  The base color to use for the ripple.
     * @return       A color state list for pressed, focused, hovered, and default states.
     */
    public static ColorStateList createRippleColorStateList(int color) {
        int pressedColor = withAlpha(color, 0.12f);
        int focusedColor = withAlpha(color, 0.12f);
        int hoveredColor = withAlpha(color, 0.08f);
        int defaultColor = Color.TRANSPARENT;

        // ColorStateList takes the first state set that matches, so pressed wins over focused and
        // hovered, and the empty set must stay last as the fallback.
        int[][] states = new int[][]{
            new int[] {android.R.attr.state_pressed},
            new int[] {android.R.attr.state_focused},
            new int[] {android.R.attr.state_hovered},
            new int[] {}  // default state
        };

        // Each color sits at the same index as its state set; reordering one array without the
        // other mismatches them.
        int[] colors = new int[]{pressedColor, focusedColor, hoveredColor, defaultColor};

        return new ColorStateList(states, colors);
    }

    /**
     * Creates a solid color {@link ColorStateList}.
     *
     * @param color  The solid color to use.
     * @return       A color state list that always applies the given color.
     */
    public static ColorStateList createSolidColorStateList(int color) {
        return new ColorStateList(
            new int[][]{ new int[]{} },
            new int[]{ color }
        );
    }

    /**
     * Converts a float (0.0–1.0) alpha to a byte (0–255).
     */
    public static int floatToAlphaByte(float alpha) {
        // The input is not clamped: values outside 0.0 to 1.0 give results outside 0 to 255.
        return Math.round(alpha * 255.0f);
    }

    /**
     * Converts a byte (0–255) alpha to a float (0.0–1.0).
     */
    public static float alphaByteToFloat(int alpha) {
        // This is the inverse of floatToAlphaByte up to rounding, for example 31 gives about
        // 0.1216, not 0.12.
        return alpha / 255f;
    }

}
