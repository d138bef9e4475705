/*
 * Renders a text chat bubble with an optional link preview under it. setAlignment picks gravity
 * and bubble colours according to whether the message is the user's own, and stores the text
 * colour that showText later passes to markdown rendering. bind fills or hides the preview: a
 * clickable title for non-video links, and an image card loaded through Glide with a play icon for
 * videos. Every branch resets the views it does not use, so a recycled holder never keeps a
 * previous message's preview, image or click listener.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.model2.LinkPreview;
import im.crisp.client.internal.utils.Labels;

final class MessageTextViewHolder extends MessageViewHolder {
    private final CardView bubbleCard, previewCard;
    private final AppCompatImageView previewImage, playIcon;
    private final MaterialButton previewTitle;
    private final MaterialTextView messageText;
    /**
     * Only set by applyColors, so setAlignment must run before showText. Until then it is 0, a
     * fully transparent colour.
     */
    private int textColor;

    MessageTextViewHolder(@NonNull View itemView) {
        super(itemView);
        bubbleCard = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        messageText = itemView.findViewById(R.id.crisp_sdk_message_text_text);
        previewCard = itemView.findViewById(R.id.crisp_sdk_message_text_preview);
        previewImage = itemView.findViewById(R.id.crisp_sdk_message_text_preview_img);
        playIcon = itemView.findViewById(R.id.crisp_sdk_message_text_preview_play);
        previewTitle = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
    }

    @Override
    void setAlignment(boolean mine) {
        super.setAlignment(mine);
        final int gravity = mine ? Gravity.END : Gravity.START;
        ((LinearLayoutCompat) content).setGravity(gravity);
        applyColors(itemView.getContext(), mine);
    }

    private void applyColors(Context context, boolean mine) {
        // Refreshes the inherited status texts alongside the bubble colours, since both depend on
        // the current theme.
        updateStatusTexts(context);

        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        final int primary = themeColor.getRegular(context);
        final int onPrimary = themeColor.getReverse(context);
        final Resources resources = context.getResources();
        final int primaryMine = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        final int onPrimaryMine = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

        // The user's own bubbles use fixed resource colours; operator bubbles follow the chat
        // theme colour and its contrasting reverse.
        final int bgColor = mine ? primaryMine : primary;
        textColor = mine ? onPrimaryMine : onPrimary;

        bubbleCard.setCardBackgroundColor(bgColor);
        messageText.setTextColor(textColor);
        messageText.setLinkTextColor(textColor);
    }

    /**
     * Show text in the underlying TextView, rendering its markdown elements.
     *
     * @param text the text to show
     */
    void showText(String text) {
        // The same colour is passed twice, so text and links share one colour, matching the link
        // colour set in applyColors.
        renderMarkdown(bubbleCard, textColor, textColor, messageText, text);
    }

    /**
     * Configure this ViewHolder to behave with the given {@link LinkPreview}.
     *
     * @param linkPreview The LinkPreview object representing the data to show in this View.
     */
    void bind(@Nullable LinkPreview linkPreview) {
        final RequestManager glide = Glide.with(itemView);

        // No preview: hide both title and card, drop their listeners and cancel any pending Glide
        // load into the image.
        if (linkPreview == null) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
            glide.clear(previewImage);
            previewImage.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            return;
        }

        final Context context = itemView.getContext();
        final boolean isVideo = linkPreview.isVideo();

        // Videos show no title button; only the image card with its play icon opens the link.
        if (isVideo) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);
        } else {
            previewTitle.setText(linkPreview.getTitle());
            previewTitle.setOnClickListener(v -> linkPreview.open(context));
            previewTitle.setVisibility(View.VISIBLE);
        }

        if (linkPreview.hasPreview()) {
            // Clearing first cancels a load started by an earlier binding of this recycled view,
            // so it cannot land over the new image.
            glide.clear(previewImage);
            glide.load(linkPreview.getImageUrl().toString()).into(previewImage);
            playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            previewCard.setOnClickListener(view -> linkPreview.open(context));
            previewCard.setVisibility(View.VISIBLE);
        } else {
            glide.clear(previewImage);
            previewImage.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
        }
    }
}
