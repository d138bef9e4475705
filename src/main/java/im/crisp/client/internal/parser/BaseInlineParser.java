package im.crisp.client.internal.parser;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline parser whose subclasses take the text that starts at their special characters: at each
 * of them parse asks parseInline for a node. The plain runs between those nodes go to commonmark's
 * own inline parser with the same context (emphasis, code, links, images, entities, line breaks and
 * the context's custom delimiter processors).
 */
public class BaseInlineParser implements InlineParser {

    private static final Pattern TICKS_HERE = Pattern.compile("^`+");

    private final BitSet specialCharacters;
    private final InlineParser plainParser;

    private String input;
    protected int index;

    public BaseInlineParser(InlineParserContext context) {
        this.plainParser = new InlineParserImpl(context);
        // Called from the constructor, so an override must not rely on its own class's fields,
        // which are still unset at that point.
        this.specialCharacters = calculateSpecialCharacters(new BitSet());
    }

    /**
     * Characters at which parseInline is asked for a node.
     */
    protected BitSet calculateSpecialCharacters(BitSet specialCharacters) {
        // The result is a copy, so the argument is never changed. Overrides pass their own
        // characters through this method to keep the backslash and the backtick.
        BitSet bitSet = new BitSet();
        bitSet.or(specialCharacters);
        bitSet.set('\\');
        bitSet.set('`');
        return bitSet;
    }

    @Override
    public void parse(String content, Node block) {
        // The instance can parse more than once, so input and index are reset on each call.
        input = content.trim();
        index = 0;

        int runStart = 0;
        while (index < input.length()) {
            int start = index;
            // The last child is passed so a subclass can look at the node before the current
            // position.
            Node node = specialCharacters.get(input.charAt(index)) ? parseInline(block.getLastChild()) : null;
            if (node != null) {
                // The pending plain run is added first, so nodes stay in input order.
                appendRun(input.substring(runStart, start), block);
                block.appendChild(node);
                runStart = index;
            } else if (index == start) {
                index++;
            }
        }
        // The trailing run may be empty.
        appendRun(input.substring(runStart), block);
    }

    /**
     * Returns the node that starts at the current index, with index moved past it, or null where
     * the text stays in the plain run. A backslash escape or a code span stays there whole: index
     * moves past it, so that nothing in it is taken as special.
     */
    protected Node parseInline(Node previous) {
        if (peek() == '\\') {
            // A backslash at the end of input moves index only to the end: in "a\" index goes from
            // 1 to 2.
            index = Math.min(index + 2, input.length());
        } else if (peek() == '`') {
            String ticks = match(TICKS_HERE);
            // The closing run must have exactly as many backticks as the opening one: in "``a`b``"
            // the single tick does not close. With no closing run, index stays just past the
            // opening ticks, which remain plain text.
            Matcher closing = Pattern.compile("(?<!`)" + ticks + "(?!`)").matcher(input);
            if (closing.find(index)) {
                index = closing.end();
            }
        }
        return null;
    }

    /**
     * Matches the pattern from the current index; on success advances index past the match and
     * returns it, otherwise returns null and leaves index alone.
     */
    protected String match(Pattern pattern) {
        if (index >= input.length()) {
            return null;
        }
        Matcher matcher = pattern.matcher(input);
        // With the region starting at index, a pattern anchored with ^ only matches there. An
        // unanchored pattern can match further on, and index then skips the text before the match.
        matcher.region(index, input.length());
        if (matcher.find()) {
            index = matcher.end();
            return matcher.group();
        }
        return null;
    }

    /**
     * The character at the current index, or '\0' at the end of input.
     */
    protected char peek() {
        return index < input.length() ? input.charAt(index) : '\0';
    }

    // The served parser trims what it parses, so the white space at the run's ends is added back,
    // a line break as one.
    private void appendRun(String run, Node block) {
        int start = 0;
        int end = run.length();
        // Every character up to ' ', control characters included, counts as white space.
        while (start < end && run.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && run.charAt(end - 1) <= ' ') {
            end--;
        }
        appendSpace(run.substring(0, start), block);
        plainParser.parse(run.substring(start, end), block);
        appendSpace(run.substring(end), block);
    }

    private static void appendSpace(String space, Node block) {
        if (!space.isEmpty()) {
            // Space containing a newline becomes a single SoftLineBreak; any other space is kept
            // as text.
            block.appendChild(space.indexOf('\n') < 0 ? new Text(space) : new SoftLineBreak());
        }
    }
}
