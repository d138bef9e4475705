package im.crisp.client.internal.parser;

import org.commonmark.internal.Bracket;
import org.commonmark.internal.Delimiter;
import org.commonmark.internal.inline.AsteriskDelimiterProcessor;
import org.commonmark.internal.inline.UnderscoreDelimiterProcessor;
import org.commonmark.internal.util.Escaping;
import org.commonmark.internal.util.Html5Entities;
import org.commonmark.internal.util.LinkScanner;
import org.commonmark.internal.util.Parsing;
import org.commonmark.node.Code;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.LinkReferenceDefinition;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;
import org.commonmark.parser.delimiter.DelimiterProcessor;
import org.commonmark.parser.delimiter.DelimiterRun;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CommonMark inline parser whose steps subclasses can extend: the special characters, the
 * per-position parseInline, and the peek/match/index cursor. It follows the inline parser of
 * commonmark-java 0.13.0 (Copyright (c) 2015, Atlassian Pty Ltd; BSD 2-Clause licence), including
 * the custom delimiter processors of the parser context, staggered by minimum length per character.
 */
public class BaseInlineParser implements InlineParser {

    private static final String HTMLTAG = "(?:" + Parsing.OPENTAG + "|" + Parsing.CLOSETAG
            + "|<!---->|<!--(?:-?[^>-])(?:-?[^-])*-->|[<][?].*?[?][>]|<![A-Z]+\\s+[^>]*>|<!\\[CDATA\\[[\\s\\S]*?\\]\\]>)";
    private static final Pattern PUNCTUATION = Pattern.compile(
            "^[!\"#\\$%&'\\(\\)\\*\\+,\\-\\./:;<=>\\?@\\[\\\\\\]\\^_`\\{\\|\\}~\\p{Pc}\\p{Pd}\\p{Pe}\\p{Pf}\\p{Pi}\\p{Po}\\p{Ps}]");
    private static final Pattern HTML_TAG = Pattern.compile('^' + HTMLTAG, Pattern.CASE_INSENSITIVE);
    private static final Pattern ESCAPABLE = Pattern.compile('^' + Escaping.ESCAPABLE);
    private static final Pattern ENTITY_HERE = Pattern.compile('^' + Escaping.ENTITY, Pattern.CASE_INSENSITIVE);
    private static final Pattern TICKS = Pattern.compile("`+");
    private static final Pattern TICKS_HERE = Pattern.compile("^`+");
    private static final Pattern EMAIL_AUTOLINK = Pattern.compile(
            "^<([a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*)>");
    private static final Pattern AUTOLINK = Pattern.compile("^<[a-zA-Z][a-zA-Z0-9.+-]{1,31}:[^<>\u0000- ]*>");
    private static final Pattern SPNL = Pattern.compile("^ *(?:\n *)?");
    private static final Pattern UNICODE_WHITESPACE_CHAR = Pattern.compile("^[\\p{Zs}\t\r\n\f]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern FINAL_SPACE = Pattern.compile(" *$");

    private final BitSet specialCharacters;
    private final BitSet delimiterCharacters = new BitSet();
    private final Map<Character, DelimiterProcessor> delimiterProcessors = new HashMap<>();
    private final InlineParserContext context;

    private String input;
    protected int index;
    private Delimiter lastDelimiter;
    private Bracket lastBracket;

    public BaseInlineParser(InlineParserContext context) {
        addDelimiterProcessors(Arrays.asList(new AsteriskDelimiterProcessor(), new UnderscoreDelimiterProcessor()));
        addDelimiterProcessors(context.getCustomDelimiterProcessors());
        for (Character character : delimiterProcessors.keySet()) {
            delimiterCharacters.set(character);
        }
        this.specialCharacters = calculateSpecialCharacters(delimiterCharacters);
        this.context = context;
    }

    /**
     * Characters that end a plain text run so that parseInline gets called on them.
     */
    protected BitSet calculateSpecialCharacters(BitSet delimiterCharacters) {
        BitSet bitSet = new BitSet();
        bitSet.or(delimiterCharacters);
        for (char c : new char[]{'\n', '`', '[', ']', '\\', '!', '<', '&'}) {
            bitSet.set(c);
        }
        return bitSet;
    }

    private void addDelimiterProcessors(Iterable<DelimiterProcessor> processors) {
        for (DelimiterProcessor processor : processors) {
            char opening = processor.getOpeningCharacter();
            char closing = processor.getClosingCharacter();
            DelimiterProcessor existing = delimiterProcessors.get(opening);
            if (opening == closing && existing != null && existing.getOpeningCharacter() == existing.getClosingCharacter()) {
                Staggered staggered = existing instanceof Staggered ? (Staggered) existing : new Staggered(opening, existing);
                staggered.add(processor);
                delimiterProcessors.put(opening, staggered);
            } else {
                addDelimiterProcessorForChar(opening, processor);
                if (opening != closing) {
                    addDelimiterProcessorForChar(closing, processor);
                }
            }
        }
    }

    private void addDelimiterProcessorForChar(char delimiterChar, DelimiterProcessor processor) {
        if (delimiterProcessors.put(delimiterChar, processor) != null) {
            throw new IllegalArgumentException("Delimiter processor conflict with delimiter char '" + delimiterChar + "'");
        }
    }

    @Override
    public void parse(String content, Node block) {
        input = content.trim();
        index = 0;
        lastDelimiter = null;
        lastBracket = null;

        Node previous = null;
        Node node;
        while ((node = parseInline(previous)) != null) {
            block.appendChild(node);
            previous = node;
        }

        processDelimiters(null);
        mergeChildTextNodes(block);
    }

    /**
     * Parses the inline at the current index and returns its node, or null at the end of input.
     */
    protected Node parseInline(Node previous) {
        char c = peek();
        if (c == '\0') {
            return null;
        }

        Node node;
        switch (c) {
            case '\n':
                node = parseNewline(previous);
                break;
            case '\\':
                node = parseBackslash();
                break;
            case '`':
                node = parseBackticks();
                break;
            case '[':
                node = parseOpenBracket();
                break;
            case '!':
                node = parseBang();
                break;
            case ']':
                node = parseCloseBracket();
                break;
            case '<':
                node = parseAutolink();
                if (node == null) {
                    node = parseHtmlInline();
                }
                break;
            case '&':
                node = parseEntity();
                break;
            default:
                if (delimiterCharacters.get(c)) {
                    node = parseDelimiters(delimiterProcessors.get(c), c);
                } else {
                    node = parseString();
                }
                break;
        }
        if (node != null) {
            return node;
        }
        // No rule matched: the character is literal text.
        index++;
        return new Text(String.valueOf(c));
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

    private void spnl() {
        match(SPNL);
    }

    private Node parseNewline(Node previous) {
        index++;
        // Two or more trailing spaces before a line end make a hard break.
        if (previous instanceof Text && ((Text) previous).getLiteral().endsWith(" ")) {
            Text text = (Text) previous;
            String literal = text.getLiteral();
            Matcher matcher = FINAL_SPACE.matcher(literal);
            int spaces = matcher.find() ? matcher.end() - matcher.start() : 0;
            if (spaces > 0) {
                text.setLiteral(literal.substring(0, literal.length() - spaces));
            }
            return spaces >= 2 ? new HardLineBreak() : new SoftLineBreak();
        }
        return new SoftLineBreak();
    }

    private Node parseBackslash() {
        index++;
        Node node;
        if (peek() == '\n') {
            node = new HardLineBreak();
            index++;
        } else if (index < input.length() && ESCAPABLE.matcher(input.substring(index, index + 1)).matches()) {
            node = new Text(input.substring(index, index + 1));
            index++;
        } else {
            node = new Text("\\");
        }
        return node;
    }

    private Node parseBackticks() {
        String ticks = match(TICKS_HERE);
        if (ticks == null) {
            return null;
        }
        int afterOpenTicks = index;
        String matched;
        while ((matched = match(TICKS)) != null) {
            if (matched.equals(ticks)) {
                Code node = new Code();
                String content = input.substring(afterOpenTicks, index - ticks.length()).replace('\n', ' ');
                if (content.length() >= 3 && content.charAt(0) == ' ' && content.charAt(content.length() - 1) == ' '
                        && Parsing.hasNonSpace(content)) {
                    content = content.substring(1, content.length() - 1);
                }
                node.setLiteral(content);
                return node;
            }
        }
        // No matching closer: the opening ticks are literal.
        index = afterOpenTicks;
        return new Text(ticks);
    }

    private Node parseDelimiters(DelimiterProcessor delimiterProcessor, char delimiterChar) {
        int startIndex = index;
        int count = 0;
        while (peek() == delimiterChar) {
            count++;
            index++;
        }
        if (count < delimiterProcessor.getMinLength()) {
            index = startIndex;
            return null;
        }

        String before = startIndex == 0 ? "\n" : input.substring(startIndex - 1, startIndex);
        char charAfter = peek();
        String after = charAfter == '\0' ? "\n" : String.valueOf(charAfter);

        boolean beforeIsPunctuation = PUNCTUATION.matcher(before).matches();
        boolean beforeIsWhitespace = UNICODE_WHITESPACE_CHAR.matcher(before).matches();
        boolean afterIsPunctuation = PUNCTUATION.matcher(after).matches();
        boolean afterIsWhitespace = UNICODE_WHITESPACE_CHAR.matcher(after).matches();

        boolean leftFlanking = !afterIsWhitespace && (!afterIsPunctuation || beforeIsWhitespace || beforeIsPunctuation);
        boolean rightFlanking = !beforeIsWhitespace && (!beforeIsPunctuation || afterIsWhitespace || afterIsPunctuation);
        boolean canOpen;
        boolean canClose;
        if (delimiterChar == '_') {
            canOpen = leftFlanking && (!rightFlanking || beforeIsPunctuation);
            canClose = rightFlanking && (!leftFlanking || afterIsPunctuation);
        } else {
            canOpen = leftFlanking && delimiterChar == delimiterProcessor.getOpeningCharacter();
            canClose = rightFlanking && delimiterChar == delimiterProcessor.getClosingCharacter();
        }

        Text node = new Text(input.substring(startIndex, index));
        lastDelimiter = new Delimiter(node, delimiterChar, canOpen, canClose, lastDelimiter);
        lastDelimiter.length = count;
        lastDelimiter.originalLength = count;
        if (lastDelimiter.previous != null) {
            lastDelimiter.previous.next = lastDelimiter;
        }
        return node;
    }

    private Node parseOpenBracket() {
        int startIndex = index;
        index++;
        Text node = new Text("[");
        addBracket(Bracket.link(node, startIndex, lastBracket, lastDelimiter));
        return node;
    }

    private Node parseBang() {
        int startIndex = index;
        index++;
        if (peek() == '[') {
            index++;
            Text node = new Text("![");
            addBracket(Bracket.image(node, startIndex + 1, lastBracket, lastDelimiter));
            return node;
        }
        return new Text("!");
    }

    private Node parseCloseBracket() {
        index++;
        int startIndex = index;

        Bracket opener = lastBracket;
        if (opener == null) {
            return new Text("]");
        }
        if (!opener.allowed) {
            removeLastBracket();
            return new Text("]");
        }

        String dest = null;
        String title = null;
        boolean isLinkOrImage = false;

        // Inline link: "(dest title)".
        if (peek() == '(') {
            index++;
            spnl();
            if ((dest = parseLinkDestination()) != null) {
                spnl();
                if (WHITESPACE.matcher(input.substring(index - 1, index)).matches()) {
                    title = parseLinkTitle();
                    spnl();
                }
                if (peek() == ')') {
                    index++;
                    isLinkOrImage = true;
                } else {
                    index = startIndex;
                }
            }
        }

        // Reference link: full, collapsed or shortcut.
        if (!isLinkOrImage) {
            int beforeLabel = index;
            parseLinkLabel();
            int labelLength = index - beforeLabel;
            String ref = null;
            if (labelLength > 2) {
                ref = input.substring(beforeLabel, beforeLabel + labelLength);
            } else if (!opener.bracketAfter) {
                ref = input.substring(opener.index, startIndex);
            }
            if (ref != null) {
                LinkReferenceDefinition definition = context.getLinkReferenceDefinition(Escaping.normalizeReference(ref));
                if (definition != null) {
                    dest = definition.getDestination();
                    title = definition.getTitle();
                    isLinkOrImage = true;
                }
            }
        }

        if (isLinkOrImage) {
            Node linkOrImage = opener.image ? new Image(dest, title) : new Link(dest, title);
            Node node = opener.node.getNext();
            while (node != null) {
                Node next = node.getNext();
                linkOrImage.appendChild(node);
                node = next;
            }

            processDelimiters(opener.previousDelimiter);
            mergeChildTextNodes(linkOrImage);
            opener.node.unlink();
            removeLastBracket();

            // Links may not contain other links: earlier link openers are disabled.
            if (!opener.image) {
                Bracket bracket = lastBracket;
                while (bracket != null) {
                    if (!bracket.image) {
                        bracket.allowed = false;
                    }
                    bracket = bracket.previous;
                }
            }
            return linkOrImage;
        }

        index = startIndex;
        removeLastBracket();
        return new Text("]");
    }

    private void addBracket(Bracket bracket) {
        if (lastBracket != null) {
            lastBracket.bracketAfter = true;
        }
        lastBracket = bracket;
    }

    private void removeLastBracket() {
        lastBracket = lastBracket.previous;
    }

    private String parseLinkDestination() {
        int afterDest = LinkScanner.scanLinkDestination(input, index);
        if (afterDest == -1) {
            return null;
        }
        String dest = peek() == '<' ? input.substring(index + 1, afterDest - 1) : input.substring(index, afterDest);
        index = afterDest;
        return Escaping.unescapeString(dest);
    }

    private String parseLinkTitle() {
        int afterTitle = LinkScanner.scanLinkTitle(input, index);
        if (afterTitle == -1) {
            return null;
        }
        String title = input.substring(index + 1, afterTitle - 1);
        index = afterTitle;
        return Escaping.unescapeString(title);
    }

    private int parseLinkLabel() {
        if (index >= input.length() || input.charAt(index) != '[') {
            return 0;
        }
        int startContent = index + 1;
        int endContent = LinkScanner.scanLinkLabelContent(input, startContent);
        int contentLength = endContent - startContent;
        if (endContent == -1 || contentLength > 999) {
            return 0;
        }
        if (endContent >= input.length() || input.charAt(endContent) != ']') {
            return 0;
        }
        index = endContent + 1;
        return contentLength + 2;
    }

    private Node parseAutolink() {
        String matched;
        if ((matched = match(EMAIL_AUTOLINK)) != null) {
            String dest = matched.substring(1, matched.length() - 1);
            Link node = new Link("mailto:" + dest, null);
            node.appendChild(new Text(dest));
            return node;
        } else if ((matched = match(AUTOLINK)) != null) {
            String dest = matched.substring(1, matched.length() - 1);
            Link node = new Link(dest, null);
            node.appendChild(new Text(dest));
            return node;
        }
        return null;
    }

    private Node parseHtmlInline() {
        String matched = match(HTML_TAG);
        if (matched != null) {
            HtmlInline node = new HtmlInline();
            node.setLiteral(matched);
            return node;
        }
        return null;
    }

    private Node parseEntity() {
        String matched = match(ENTITY_HERE);
        return matched != null ? new Text(Html5Entities.entityToString(matched)) : null;
    }

    /**
     * Plain text up to the next special character, or null when there is none before it.
     */
    private Node parseString() {
        int begin = index;
        int length = input.length();
        while (index != length && !specialCharacters.get(input.charAt(index))) {
            index++;
        }
        return begin != index ? new Text(input.substring(begin, index)) : null;
    }

    /**
     * Matches closers with openers for every delimiter above stackBottom, as the CommonMark
     * emphasis algorithm does, handing each pair to its delimiter processor.
     */
    private void processDelimiters(Delimiter stackBottom) {
        Map<Character, Delimiter> openersBottom = new HashMap<>();

        Delimiter closer = lastDelimiter;
        while (closer != null && closer.previous != stackBottom) {
            closer = closer.previous;
        }

        while (closer != null) {
            char delimiterChar = closer.delimiterChar;
            DelimiterProcessor delimiterProcessor = delimiterProcessors.get(delimiterChar);
            if (!closer.canClose || delimiterProcessor == null) {
                closer = closer.next;
                continue;
            }

            char openingDelimiterChar = delimiterProcessor.getOpeningCharacter();
            int useDelims = 0;
            boolean openerFound = false;
            boolean potentialOpenerFound = false;
            Delimiter opener = closer.previous;
            while (opener != null && opener != stackBottom && opener != openersBottom.get(delimiterChar)) {
                if (opener.canOpen && opener.delimiterChar == openingDelimiterChar) {
                    potentialOpenerFound = true;
                    useDelims = delimiterProcessor.getDelimiterUse(opener, closer);
                    if (useDelims > 0) {
                        openerFound = true;
                        break;
                    }
                }
                opener = opener.previous;
            }

            if (!openerFound) {
                if (!potentialOpenerFound) {
                    // Later closers of this kind need not look below this point again.
                    openersBottom.put(delimiterChar, closer.previous);
                    if (!closer.canOpen) {
                        removeDelimiter(closer);
                    }
                }
                closer = closer.next;
                continue;
            }

            Text openerNode = opener.node;
            Text closerNode = closer.node;

            opener.length -= useDelims;
            closer.length -= useDelims;
            openerNode.setLiteral(openerNode.getLiteral().substring(0, openerNode.getLiteral().length() - useDelims));
            closerNode.setLiteral(closerNode.getLiteral().substring(0, closerNode.getLiteral().length() - useDelims));

            removeDelimitersBetween(opener, closer);
            mergeTextNodesBetweenExclusive(openerNode, closerNode);
            delimiterProcessor.process(openerNode, closerNode, useDelims);

            if (opener.length == 0) {
                openerNode.unlink();
                removeDelimiter(opener);
            }
            if (closer.length == 0) {
                Delimiter next = closer.next;
                closerNode.unlink();
                removeDelimiter(closer);
                closer = next;
            }
        }

        while (lastDelimiter != null && lastDelimiter != stackBottom) {
            removeDelimiter(lastDelimiter);
        }
    }

    private void removeDelimitersBetween(Delimiter opener, Delimiter closer) {
        Delimiter delimiter = closer.previous;
        while (delimiter != null && delimiter != opener) {
            Delimiter previous = delimiter.previous;
            removeDelimiter(delimiter);
            delimiter = previous;
        }
    }

    private void removeDelimiter(Delimiter delimiter) {
        if (delimiter.previous != null) {
            delimiter.previous.next = delimiter.next;
        }
        if (delimiter.next == null) {
            lastDelimiter = delimiter.previous;
        } else {
            delimiter.next.previous = delimiter.previous;
        }
    }

    private void mergeTextNodesBetweenExclusive(Node fromNode, Node toNode) {
        if (fromNode == toNode || fromNode.getNext() == toNode) {
            return;
        }
        mergeTextNodesInclusive(fromNode.getNext(), toNode.getPrevious());
    }

    private void mergeChildTextNodes(Node node) {
        if (node.getFirstChild() == node.getLastChild()) {
            return;
        }
        mergeTextNodesInclusive(node.getFirstChild(), node.getLastChild());
    }

    /**
     * Joins every run of adjacent Text nodes from fromNode to toNode into its first node.
     */
    private void mergeTextNodesInclusive(Node fromNode, Node toNode) {
        Text first = null;
        Text last = null;
        int length = 0;

        Node node = fromNode;
        while (node != null) {
            if (node instanceof Text) {
                Text text = (Text) node;
                if (first == null) {
                    first = text;
                }
                length += text.getLiteral().length();
                last = text;
            } else {
                mergeIfNeeded(first, last, length);
                first = null;
                last = null;
                length = 0;
            }
            if (node == toNode) {
                break;
            }
            node = node.getNext();
        }

        mergeIfNeeded(first, last, length);
    }

    private void mergeIfNeeded(Text first, Text last, int textLength) {
        if (first != null && last != null && first != last) {
            StringBuilder sb = new StringBuilder(textLength);
            sb.append(first.getLiteral());
            Node node = first.getNext();
            Node stop = last.getNext();
            while (node != stop) {
                sb.append(((Text) node).getLiteral());
                Node unlink = node;
                node = node.getNext();
                unlink.unlink();
            }
            first.setLiteral(sb.toString());
        }
    }

    /**
     * Several processors for one character, ordered by descending minimum length; a run uses the
     * first one whose minimum length it reaches.
     */
    private static final class Staggered implements DelimiterProcessor {
        private final char delimiterChar;
        private final LinkedList<DelimiterProcessor> processors = new LinkedList<>();
        private int minLength;

        private Staggered(char delimiterChar, DelimiterProcessor first) {
            this.delimiterChar = delimiterChar;
            add(first);
        }

        private void add(DelimiterProcessor processor) {
            int length = processor.getMinLength();
            ListIterator<DelimiterProcessor> iterator = processors.listIterator();
            while (iterator.hasNext()) {
                int existingLength = iterator.next().getMinLength();
                if (length > existingLength) {
                    iterator.previous();
                    iterator.add(processor);
                    return;
                } else if (length == existingLength) {
                    throw new IllegalArgumentException("Cannot add two delimiter processors for char '" + delimiterChar + "' and minimum length " + length);
                }
            }
            processors.add(processor);
            minLength = length;
        }

        private DelimiterProcessor findProcessor(int length) {
            for (DelimiterProcessor processor : processors) {
                if (processor.getMinLength() <= length) {
                    return processor;
                }
            }
            return processors.getFirst();
        }

        @Override
        public char getOpeningCharacter() {
            return delimiterChar;
        }

        @Override
        public char getClosingCharacter() {
            return delimiterChar;
        }

        @Override
        public int getMinLength() {
            return minLength;
        }

        @Override
        public int getDelimiterUse(DelimiterRun opener, DelimiterRun closer) {
            return findProcessor(opener.length()).getDelimiterUse(opener, closer);
        }

        @Override
        public void process(Text opener, Text closer, int delimiterUse) {
            findProcessor(delimiterUse).process(opener, closer, delimiterUse);
        }
    }
}
