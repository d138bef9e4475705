/*
 * Shows an image attachment with Glide, center-cropped. Each bind first cancels and clears
 * whatever the view showed, then either loads the URL's external form or leaves the view empty
 * when the attachment or its URL is null. The attachment field tracks what is currently shown.
 */
package im.crisp.client.internal.chat.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationMessageContent;

import java.util.Objects;

final class ImageMessageViewHolder extends MessageViewHolder {

    @NonNull
    private final AppCompatImageView imageView;
    @Nullable
    private AnimationMessageContent attachment;

    ImageMessageViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        updateStatusTexts(itemView.getContext());
    }

    void bind(AnimationMessageContent attachment) {
        final RequestManager glide = Glide.with(this.itemView);
        // A null attachment or URL clears the view instead of loading, so a recycled row does not
        // keep an older image.
        if (attachment == null || attachment.getUrl() == null) {
            clearImage(glide);
            return;
        }
        loadImage(attachment, glide);
    }

    private void loadImage(@NonNull AnimationMessageContent attachment, @NonNull RequestManager glide) {
        // Clearing first cancels any pending Glide request for this view, so a slower earlier load
        // cannot replace the new image.
        clearImage(glide);

        this.attachment = attachment;
        glide.load(Objects.requireNonNull(attachment.getUrl()).toExternalForm())
                .centerCrop()
                .into(this.imageView);
    }

    private void clearImage(@NonNull RequestManager glide) {
        glide.clear(this.imageView);
        this.attachment = null;
        // Also empties the view directly, after Glide's clear.
        this.imageView.setImageBitmap(null);
    }

}
