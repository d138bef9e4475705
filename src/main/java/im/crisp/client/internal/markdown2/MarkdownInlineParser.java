/*
 * Inline parser that adds '$'-prefixed syntax on top of BaseInlineParser. At a '$' it first tries
 * the video link pattern and, only if that finds nothing, the color pattern. A full match becomes
 * a video embed node or a ColorNode holding the content as plain text. Any failed attempt restores
 * the position and falls back to the base parser, so the '$' and what follows are parsed normally.
 */
package im.crisp.client.internal.markdown2;

import android.graphics.Color;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.embed.VideoEmbed;
import im.crisp.client.internal.parser.BaseInlineParser;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

final class MarkdownInlineParser extends BaseInlineParser {

    MarkdownInlineParser(InlineParserContext inlineParserContext) {
        super(inlineParserContext);
    }

    @Override
    protected BitSet calculateSpecialCharacters(BitSet specialCharacters) {
        BitSet set = super.calculateSpecialCharacters(specialCharacters);
        // Adding '$' to the special set lets parseInline be reached at a '$' so the extra syntax
        // gets a chance.
        set.set('$');
        return set;
    }

    @Override
    protected Node parseInline(Node previous) {
        Node inline = null;

        if (peek() == '$') {
            inline = parseSpecialInline();
        }

        // A null means no special syntax matched here and the position was restored, so the base
        // parser handles it.
        if (null != inline) {
            return inline;
        }

        return super.parseInline(previous);
    }

    // Tries a video embed first; colors are only tried when no video link matches.
    private Node parseSpecialInline() {
        int startIndex = index;
        Pattern videoPattern = VideoEmbed.VIDEO_LINK_PATTERN;

        // If the video pattern matches at all, colors are not tried, even when its groups turn out
        // to be incomplete.
        String videoString = match(videoPattern);

        if (null != videoString) {
            // The matcher is run again on the matched text only to pull out its groups.
            Matcher matcher = videoPattern.matcher(videoString);
            if (matcher.find()) {
                String provider = matcher.group(1);
                String source = matcher.group(2);
                String fromUrl = matcher.group(3);
                // Every group must have taken part, or no embed is made.
                if (provider != null && source != null && fromUrl != null) {
                    return VideoEmbed.toNode(new VideoEmbed(provider, source, fromUrl));
                }
            }
        } else {
            Pattern colorPattern = ColorNode.COLOR_PATTERN;
            String colorString = match(colorPattern);

            if (null != colorString) {
                Matcher matcher = colorPattern.matcher(colorString);
                if (matcher.find()) {
                    String colorName = matcher.group(1);
                    String content = matcher.group(2);
                    if (colorName != null && content != null) {
                        try {
                            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or names such as
                            // "red", and throws IllegalArgumentException for anything else.
                            int colorInt = Color.parseColor(colorName);
                            ColorNode colorNode = new ColorNode(colorInt);
                            // The content is added as a single Text child, so markdown inside a
                            // colored run is not parsed further.
                            colorNode.appendChild(new Text(content));
                            return colorNode;
                        } catch (IllegalArgumentException ex) {
                            // Invalid color, fall through and restore the position.
                        }
                    }
                }
            }
        }

        // Every failed path comes here, restoring the index because match may have moved it past
        // the text it read.
        index = startIndex;
        return null;
    }

}
