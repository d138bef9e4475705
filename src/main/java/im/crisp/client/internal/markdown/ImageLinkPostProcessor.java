package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

/**
 * A CommonMark {@link PostProcessor} that wraps the image inside a link node
 *
 */
final public class ImageLinkPostProcessor implements PostProcessor
{
    /**
     * Wraps the image inside a link node correctly preserving its position
     *
     * @param imageNode The node representing the image
     * @return The result of wrapping the image inside a link node
     */
    private Node wrapInLink(Node imageNode)
    {
        Node linkNode;
        Node parent = imageNode.getParent();
        Node next = imageNode.getNext();
        Node prev = imageNode.getPrevious();

        // An image already inside a link keeps that link; wrapping it again would nest links.
        if (parent instanceof Link) {
            // An image already in a link, so don't recursively wrap
            return imageNode;
        }

        Image imageNodeElement = (Image) imageNode;
        String linkURL = imageNodeElement.getDestination();
        String linkTitle = imageNodeElement.getTitle();
        linkNode = new Link(linkURL, linkTitle);

        // The link is first inserted next to a sibling; appending the image afterwards unlinks it
        // from its old place, leaving the link where the image was.
        if (prev != null) {
            prev.insertAfter(linkNode);
        }

        if (next != null) {
            next.insertBefore(linkNode);
        }

        // Must come after the sibling inserts, which rely on the image still being in the sibling
        // chain.
        linkNode.appendChild(imageNode);

        // With no siblings there is no anchor to insert beside, so the link becomes the parent's
        // only child.
        if ((prev == null) && (next == null) && (parent != null)) {
            //It's a lone image
            parent.appendChild(linkNode);
        }

        return linkNode;
    }

    /**
     * Parses the commonMark AST node recursively looking for any image node that
     * will be wrapped inside a link node
     *
     * @param rootNode The node to look for an image
     * @return The new node wrapping the image
     */
    @Override
    public Node process(Node rootNode)
    {
        Node child = rootNode.getFirstChild();

        if (child != null) {
            // Children are handled first, so images nested deeper are wrapped before their
            // ancestors are checked.
            process(child);
        }

        if (rootNode instanceof Image) {
            // After wrapping, rootNode is the link, so getNext below walks the link's siblings,
            // not the image's (which now has none).
            rootNode = wrapInLink(rootNode);
        }

        Node next = rootNode.getNext();

        if (next != null) {
            process(next);
        }

        return rootNode;
    }
}
