package im.crisp.client.internal.scheduling;

import android.content.res.ColorStateList;
import android.os.Build;

import com.google.android.material.button.MaterialButton;

/**
 * Utility class for customizing the color of a {@link MaterialButton}, primarily for overriding the ripple color.
 */
public final class ButtonColors {

    /**
     * Applies a custom ripple color to the specified {@link MaterialButton}.
     * <p>
     * On API 26+ (Android 8.0 Oreo), the ripple color is set directly using {@link MaterialButton#setRippleColor(ColorStateList)}.
     * On earlier versions, it falls back to setting the background tint.
     * </p>
     *
     * @param button     The button instance where the color should be applied.
     * @param textColor  The base color of the ripple states.
     */
    public static void applyRippleColor(MaterialButton button, int textColor) {
        // The list always maps the default state to transparent, so only pressed, focused and
        // hovered states show a tint.
        ColorStateList rippleColors = ColorHelper.createRippleColorStateList(textColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setRippleColor(rippleColors);
        } else {
            // On API levels below 26 the same state list becomes the background tint, so the
            // resting background turns transparent as well.
            button.setBackgroundTintList(rippleColors);
        }
    }
}
