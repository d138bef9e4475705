package im.crisp.client.internal.markdown;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

/**
 * A custom drawable that draws image with rounded corners
 *
 */
final class RoundedImageDrawable extends AsyncDrawable
{
    private final int cornerRadius;

    private final boolean video;

    private final BitmapDrawable playButton;

    /**
     * Instantiates a new rounded image drawable.
     *
     * @param destination           the destination of image (url, file in assets, etc)
     * @param imageLoader           the image loader used for drawing the image
     * @param imageSizeResolver     the size resolver used to determine the size of the image
     * @param imageSize             the image size specified by user
     * @param cornerRadius          the corner radius to use for the image
     * @param video                 whether the image is a video or not
     * @param playButtonDrawable    the drawable for the play button in case of video
     */
    public RoundedImageDrawable(
            String destination,
            AsyncDrawableLoader imageLoader,
            ImageSizeResolver imageSizeResolver,
            ImageSize imageSize,
            int cornerRadius,
            Boolean video,
            BitmapDrawable playButtonDrawable)
    {
        super(destination, imageLoader, imageSizeResolver, imageSize);
        this.cornerRadius = cornerRadius;
        // A null Boolean counts as not a video, so the field never needs unboxing later.
        this.video = video != null && video;
        playButton = playButtonDrawable;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Nothing is drawn until the loader has delivered a result; before that the drawable stays
        // blank.
        if (hasResult()) {
            final Rect bounds = getBounds();
            Path path = new Path();
            // The rect uses width and height as right and bottom, which only matches the bounds
            // when left and top are zero.
            path.addRoundRect(
                    new RectF(bounds.left, bounds.top, bounds.width(), bounds.height()),
                    cornerRadius,
                    cornerRadius,
                    Path.Direction.CW
            );
            // Clipping before drawing is what rounds the corners of both the image and any play
            // button layered on top.
            canvas.clipPath(path);
            Drawable result = getResult();
            // For a video the play button must be non-null here; the factory passes null when its
            // resource is missing.
            if (video) {
                playButton.setGravity(Gravity.CENTER);
                playButton.setBounds(getBounds());
                // Layer order puts the play button above the image.
                Drawable[] layers = { result, playButton };
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                // Passing on this drawable's callback lets the inner result request redraws
                // through the same host.
                result.setCallback(getCallback());
                layerDrawable.draw(canvas);
            } else {
                result.draw(canvas);
            }
        }
    }
}
