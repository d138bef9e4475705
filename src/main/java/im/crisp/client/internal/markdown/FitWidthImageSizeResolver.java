package im.crisp.client.internal.markdown;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.ImageSizeResolver;

/**
 * Sizes every markdown image to the width of the text, keeping its aspect ratio.
 */
public final class FitWidthImageSizeResolver extends ImageSizeResolver {

    @NonNull
    @Override
    public Rect resolveImageSize(@NonNull AsyncDrawable drawable) {
        final Rect bounds = drawable.getResult().getBounds();
        final int width = drawable.getLastKnownCanvasWidth();
        // Keeps the aspect ratio: a 400x300 image drawn in an 800-wide canvas gets 800x600. The
        // float cast keeps the fraction until rounding.
        return new Rect(0, 0, width, Math.round((float) width * bounds.height() / bounds.width()));
    }
}
