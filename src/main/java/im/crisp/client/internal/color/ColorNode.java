package im.crisp.client.internal.color;

import androidx.annotation.ColorInt;

import org.commonmark.node.CustomNode;

import java.util.regex.Pattern;

/**
 * Inline node for coloured text, written "$color[text]" where color is a colour name or a
 * #RRGGBB / #AARRGGBB value, e.g. "$red[alert]" or "$#00aa00[ok]". Its children are the text.
 */
public final class ColorNode extends CustomNode {
    /**
     * Anchored, because the inline parser matches from its current position: group 1 is the
     * colour, group 2 the text.
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("^\\$(#?[A-Za-z0-9]+)\\[([^\\]]+)\\]");

    /**
     * A packed ARGB value, not a resource id. The bracketed text needs at least one character and
     * no ']', so "$red[]" never becomes a ColorNode.
     */
    @ColorInt private final int color;

    public ColorNode(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }
}
