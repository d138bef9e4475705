/*
 * Adds underline support to Markwon: the parser gets the UnderlineExtension, UnderlineNode gets
 * UnderlineSpanFactory, and the visitor renders the node's children and then spans them.
 */
package im.crisp.client.internal.underline;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;

import java.util.Collections;

import org.commonmark.parser.Parser;

public final class UnderlinePlugin extends AbstractMarkwonPlugin {

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static UnderlinePlugin create() {
        return new UnderlinePlugin();
    }

    @Override
    public void configureParser(final Parser.Builder builder) {
        builder.extensions(Collections.singleton(UnderlineExtension.create()));
    }

    @Override
    public void configureSpansFactory(final MarkwonSpansFactory.Builder builder) {
        builder.setFactory(UnderlineNode.class, new UnderlineSpanFactory());
    }

    @Override
    public void configureVisitor(final MarkwonVisitor.Builder builder) {
        // The output length is read before the children are visited, so the span starts where the
        // underlined text begins and ends after its last child.
        builder.on(UnderlineNode.class, (visitor, node) -> {
            final int length = visitor.length();
            visitor.visitChildren(node);
            visitor.setSpansForNodeOptional(node, length);
        });
    }

}
