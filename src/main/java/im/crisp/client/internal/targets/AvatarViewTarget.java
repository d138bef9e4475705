/*
 * ImageTarget for operator avatars: it sets a loaded drawable directly on the image view and, as
 * placeholder, shows the bundled default operator avatar drawable.
 */
package im.crisp.client.internal.targets;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.imaging.ImageTarget;

final public class AvatarViewTarget extends ImageTarget {

    public AvatarViewTarget(@NonNull AppCompatImageView imageView) {
        super(imageView);
    }

    public AvatarViewTarget(@NonNull AppCompatImageView imageView, @Nullable ShimmerFrameLayout placeholderView) {
        super(imageView, placeholderView);
    }

    @Override
    protected void showDrawable(@NonNull AppCompatImageView imageView, @NonNull Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    @Override
    protected void showPlaceholder(@NonNull AppCompatImageView imageView) {
        // A null theme resolves the drawable without theme attributes; ResourcesCompat keeps the
        // call working across API levels.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(imageView.getResources(), R.drawable.crisp_sdk_header_operator_avatar, null));
    }
}
