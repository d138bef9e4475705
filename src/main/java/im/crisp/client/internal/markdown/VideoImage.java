package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;

/**
 * An extension to {@link org.commonmark.node.Image} that is used to mark a video file in the
 * document to be used with the image span factory
 *
 */
public final class VideoImage extends Image {
    /**
     * Defaults to false, so the constructors without the flag mark a plain image.
     */
    private boolean video;

    public VideoImage() {
    }

    boolean getVideo()
    {
        return video;
    }

    @Override
    protected String toStringAttributes() {
        // Adds the flag to the node's debug text so video images can be told apart from plain
        // ones.
        return super.toStringAttributes() + ", isVideo=" + video;
    }

    public VideoImage(String destination, String title) {
        super(destination, title);
    }

    public VideoImage(String destination, String title, boolean video) {
        super(destination, title);
        this.video = video;
    }
}
