/*
 * Holds one typed render prop keyed "color-span-style": the visitor calls set before a ColorNode's
 * span is built, and ColorSpanFactory reads it back through the package-private get, falling back
 * to its default colour.
 */
package im.crisp.client.internal.color;

import androidx.annotation.ColorInt;

import io.noties.markwon.Prop;
import io.noties.markwon.RenderProps;

/**
 * Render props that carry a ColorNode's colour from the visitor to ColorSpanFactory.
 */
public final class ColorSpanSupport {

    public static final class ColorSpanStyle {
        private static final Prop<Integer> COLOR = Prop.of("color-span-style");

        public static void set(RenderProps props, @ColorInt int color) {
            COLOR.set(props, color);
        }

        @ColorInt
        static int get(RenderProps props, @ColorInt int defaultColor) {
            return COLOR.get(props, defaultColor);
        }
    }
}
