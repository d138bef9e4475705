package im.crisp.client.internal.markdown;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;

/**
 * A custom {@link io.noties.markwon.MarkwonVisitor.NodeVisitor} that uses the {@link VideoImage}
 * node to determine if the image is a video file or not
 *
 */
public class ImageNodeVisitor implements MarkwonVisitor.NodeVisitor<Image> {
    @Override
    public void visit(MarkwonVisitor visitor, Image image) {
        // The factory is looked up under VideoImage.class, so it must be registered under that
        // key, not Image.
        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoImage.class);

        // With no factory registered, only the child text is rendered and no image span is made.
        if (spanFactory == null) {
            visitor.visitChildren(image);
            return;
        }

        final int length = visitor.length();

        visitor.visitChildren(image);

        // we have to verify that something was added (as with ImageSpan we have to have content)
        // there must be at least one space so we could render an image
        if (length == visitor.length()) {
            // just append unicode obj replacement character
            visitor.builder().append('\uFFFC');
        }

        final MarkwonConfiguration config = visitor.configuration();

        // whether the image is wrapped inside a link
        final boolean isLinkImage = image.getParent() instanceof Link;

        final String destination = config.imageDestinationProcessor().process(image.getDestination());

        final RenderProps renderProps = visitor.renderProps();

        ImageProps.DESTINATION.set(renderProps, destination);
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(renderProps, isLinkImage);
        // Size is cleared so a value left from an earlier image is not reused.
        ImageProps.IMAGE_SIZE.set(renderProps, null);

        // Plain Image nodes are never videos; only VideoImage carries the flag.
        boolean video = image instanceof VideoImage && ((VideoImage) image).getVideo();
        VideoProps.IS_VIDEO.set(renderProps, video);

        visitor.setSpans(length, spanFactory.getSpans(config, renderProps));
    }
}
