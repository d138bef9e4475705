/*
 * Adds underline parsing to commonmark: extend registers an UnderlineDelimiterProcessor on the
 * parser builder, and create supplies the instance to pass among a Parser's extensions.
 */
package im.crisp.client.internal.underline;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

/**
 * Parser extension that registers the "__" underline delimiter processor.
 */
final class UnderlineExtension implements Parser.ParserExtension {

    static Extension create() {
        return new UnderlineExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customDelimiterProcessor(new UnderlineDelimiterProcessor());
    }

}
