package im.crisp.client.internal.markdown;

import io.noties.markwon.Prop;

/**
 * Render prop telling CrispImageSpanFactory that the image it draws is a video thumbnail.
 */
final class VideoProps {
    /**
     * Set in the render props before the image's spans are made, so the factory can read it.
     */
    static final Prop<Boolean> IS_VIDEO = Prop.of("is-video");
}
