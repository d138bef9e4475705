package im.crisp.client.internal.imaging;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Glide target for an image view: the optional shimmer runs while the image loads, the loaded
 * drawable goes to showDrawable, and a failed or cleared load shows the placeholder.
 */
public abstract class ImageTarget extends CustomViewTarget<AppCompatImageView, Drawable> {
    @Nullable
    private final ShimmerFrameLayout placeholderView;

    public ImageTarget(@NonNull AppCompatImageView imageView) {
        this(imageView, null);
    }

    public ImageTarget(@NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout placeholderView) {
        super(imageView);
        this.placeholderView = placeholderView;
    }

    protected abstract void showDrawable(@NonNull AppCompatImageView imageView, @NonNull Drawable drawable);

    protected abstract void showPlaceholder(@NonNull AppCompatImageView imageView);

    /**
     * Puts the view back to its placeholder with the shimmer stopped, before a new load.
     */
    public void resetTarget() {
        setShimmer(false);
        showPlaceholder(view);
    }

    /**
     * Does nothing without a placeholder view; true shows a running shimmer, false hides it.
     */
    private void setShimmer(boolean visible) {
        if (placeholderView != null) {
            if (visible) {
                placeholderView.showShimmer(true);
            } else {
                placeholderView.hideShimmer();
            }
        }
    }

    @Override
    protected void onResourceLoading(@Nullable Drawable placeholder) {
        // Placeholder first, then the shimmer, so the shimmer runs over the placeholder while
        // loading.
        showPlaceholder(view);
        setShimmer(true);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        // The shimmer stops before the drawable is shown so it does not run over the image.
        setShimmer(false);
        showDrawable(view, resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // errorDrawable is ignored; a failure shows the same placeholder as loading.
        setShimmer(false);
        showPlaceholder(view);
    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {
        // Glide may reuse the cleared drawable, so the view must drop it and show the placeholder.
        setShimmer(false);
        showPlaceholder(view);
    }
}
