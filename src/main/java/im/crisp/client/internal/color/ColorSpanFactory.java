package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * Colours a ColorNode's text with the colour the visitor put in the render props; the message
 * text colour is used when none was set.
 */
public final class ColorSpanFactory implements SpanFactory {

    @ColorInt private final int textColor;

    public ColorSpanFactory(@ColorInt int textColor) {
        this.textColor = textColor;
    }

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
        // Read for each span, so every ColorNode gets its own colour; with no prop set the span
        // still colours, with textColor.
        return new ForegroundColorSpan(ColorSpanSupport.ColorSpanStyle.get(props, textColor));
    }
}
