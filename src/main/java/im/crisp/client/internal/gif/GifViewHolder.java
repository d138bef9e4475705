/*
 * Binds one animation result to a row image and makes a click send that result through the
 * EventBus. Images load through Glide and are center-cropped. A null result or one with no URL
 * clears the image and removes the click handler, which is how placeholder rows look.
 */
package im.crisp.client.internal.gif;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.AnimationMessageContent;

import java.util.Objects;

final class GifViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private AnimationMessageContent item;

    GifViewHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_gif_img);
    }

    void bind(@Nullable final AnimationMessageContent result) {
        // Requests are tied to this item view, so Glide can clear or cancel them per row.
        final RequestManager requestManager = Glide.with(itemView);
        if (result == null || result.getUrl() == null) {
            clearImage(requestManager);
            itemView.setOnClickListener(null);
            return;
        }
        loadImage(result, requestManager);
        itemView.setOnClickListener(v -> EventBus.getInstance().sendAnimation(result));
    }

    private void loadImage(@NonNull final AnimationMessageContent result,
                           @NonNull final RequestManager requestManager) {
        // Clearing first keeps a recycled row from showing its previous GIF while the new one
        // loads.
        clearImage(requestManager);
        item = result;
        // bind has already checked that the URL is non-null before calling here.
        requestManager
                .load(Objects.requireNonNull(result.getUrl()).toExternalForm())
                .centerCrop()
                .into(imageView);
    }

    private void clearImage(@NonNull final RequestManager requestManager) {
        // Cancels any pending load into this view before the image is blanked.
        requestManager.clear(imageView);
        item = null;
        imageView.setImageBitmap(null);
    }

}
