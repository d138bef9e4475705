/*
 * ImageTarget for general images that clears the view while loading and sets a loaded drawable,
 * giving zoomable views a bitmap when the drawable wraps one.
 */
package im.crisp.client.internal.targets;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.imaging.ImageTarget;
import im.crisp.client.internal.gallery.ZoomImageView;

final public class ImageDrawableTarget extends ImageTarget {

    public ImageDrawableTarget(@NonNull AppCompatImageView imageView) {
        super(imageView);
    }

    public ImageDrawableTarget(@NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout placeholderView) {
        super(imageView, placeholderView);
    }

    @Override
    protected void showPlaceholder(@NonNull AppCompatImageView imageView) {
        // Clearing the drawable keeps an earlier image from staying visible while the new one
        // loads.
        imageView.setImageDrawable(null);
    }

    @Override
    protected void showDrawable(@NonNull AppCompatImageView imageView, @NonNull Drawable drawable) {
        // ZoomImageView gets the raw bitmap when a BitmapDrawable holds one; other drawables, such
        // as animated ones, are passed as drawables.
        if (imageView instanceof ZoomImageView) {
            if (drawable instanceof BitmapDrawable) {
                ((ZoomImageView) imageView).setBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                ((ZoomImageView) imageView).setDrawable(drawable);
            }
        } else {
            // Plain image views take any drawable directly.
            imageView.setImageDrawable(drawable);
        }
    }
}
