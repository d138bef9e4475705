package im.crisp.client.internal.underline;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

final class UnderlineDelimiterProcessor implements DelimiterProcessor {
    private static final char delimiter = '_';

    @Override
    public int getDelimiterUse(final DelimiterRun opener, final DelimiterRun closer) {
        // Consumes exactly two underscores, so "___x___" leaves the extra underscores to other
        // processors; a side shorter than two (as in "__x_") is no match.
        return opener.length() >= 2 && closer.length() >= 2 ? 2 : 0;
    }

    @Override
    public void process(final Text opener, final Text closer, final int delimiterUse) {
        // Moves every node strictly between the opener and the closer under the new node, then
        // places it after the opener. The next sibling is saved first, because appendChild unlinks
        // child.
        if (delimiterUse == 2) {
            final Node node = new UnderlineNode();
            Node child = opener.getNext();
            while (child != null && child != closer) {
                final Node next = child.getNext();
                node.appendChild(child);
                child = next;
            }
            opener.insertAfter(node);
        }
    }

    @Override
    public int getMinLength() {
        // A run of a single underscore is never treated as underline.
        return 2;
    }

    @Override
    public char getOpeningCharacter() {
        return delimiter;
    }

    @Override
    public char getClosingCharacter() {
        return delimiter;
    }

}
