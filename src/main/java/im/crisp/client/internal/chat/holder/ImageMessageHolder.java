/*
 * A chat row that shows an image message, loaded by Glide from the content's URL and
 * center-cropped into the image view. Tapping the inherited content view hands the file to
 * EventBus.
 */
package im.crisp.client.internal.chat.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.FileMessageContent;

/**
 * Image message view holder class.
 */
final class ImageMessageHolder extends MessageViewHolder {
    private final AppCompatImageView imageView;

    ImageMessageHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        updateStatusTexts(itemView.getContext());
    }

    void bindImage(@NonNull FileMessageContent image) {
        // Glide ties the load to the view; a new load into the same image view replaces the
        // earlier request, so a recycled row does not show a stale image.
        Glide.with(itemView)
                .load(image.getUrl().toString())
                .centerCrop()
                .into(imageView);
        content.setOnClickListener(v -> EventBus.getInstance().selectFile(image));
    }
}
