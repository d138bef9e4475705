/*
 * Commonmark node for text wrapped in "__", built by UnderlineDelimiterProcessor from the two
 * underscores it takes on each side.
 */
package im.crisp.client.internal.underline;

import org.commonmark.node.CustomNode;
import org.commonmark.node.Delimited;

final class UnderlineNode extends CustomNode implements Delimited {
    private static final String delimiter = "__";

    @Override
    public String getClosingDelimiter() {
        return delimiter;
    }

    @Override
    public String getOpeningDelimiter() {
        return delimiter;
    }

}
