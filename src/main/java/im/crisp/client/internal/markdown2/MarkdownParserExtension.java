/*
 * Parser extension that swaps in MarkdownInlineParser for inline syntax and, when linkImages is
 * true, adds ImageLinkPostProcessor to the parsed tree.
 */
package im.crisp.client.internal.markdown2;

import im.crisp.client.internal.markdown.ImageLinkPostProcessor;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

/**
 * MarkdownParserExtension glues together extensions that parse things that are not common markdown constructs (eg
 * colors).
 *
 */
final class MarkdownParserExtension implements Parser.ParserExtension {

    private final boolean linkImages;

    private MarkdownParserExtension(boolean linkImages) {
        this.linkImages = linkImages;
    }

    static Extension create(boolean linkImages) {
        return new MarkdownParserExtension(linkImages);
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // A new MarkdownInlineParser is built from each InlineParserContext through the
        // constructor reference.
        parserBuilder.inlineParserFactory(MarkdownInlineParser::new);
        // Without this flag images are left as parsed, with no post-processing.
        if (linkImages) {
            parserBuilder.postProcessor(new ImageLinkPostProcessor());
        }
    }

}
