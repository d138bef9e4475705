/*
 * A chat row that shows a file by its name with a download button. setAlignment recolors the
 * bubble for the side the message is on. The visitor's own messages use fixed bubble colors from
 * resources, and other messages use the theme color. bindFile sets the name and a download
 * listener for the file just bound.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.utils.Labels.ThemeColor;

/**
 * File message view holder class.
 */
final class FileMessageHolder extends MessageViewHolder {
    private final MaterialCardView card;
    private final AppCompatTextView messageText;
    private final MaterialButton downloadButton;

    FileMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_content);
        messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
        downloadButton = itemView.findViewById(R.id.crisp_sdk_download_message);
    }

    @Override
    void setAlignment(boolean mine) {
        super.setAlignment(mine);
        applyBubbleColors(itemView.getContext(), mine);
    }

    /**
     * Also re-runs updateStatusTexts. When isMine is true, the card uses the mine background, the
     * button the regular theme color and the text the mine foreground. When it is false, these
     * become regular, shade 900 and the reverse theme color. The button icon is always the reverse
     * theme color.
     */
    private void applyBubbleColors(@NonNull Context context, boolean isMine) {
        updateStatusTexts(context);
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final Resources resources = context.getResources();

        int backgroundColorValue = themeColor.getRegular(context);
        int tintColorValue = themeColor.getShade900(context);
        int foregroundColorValue = themeColor.getReverse(context);

        final int backgroundColorMine = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        final int foregroundColorMine = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

        final int backgroundColor = isMine ? backgroundColorMine : backgroundColorValue;
        final int tintColor = isMine ? backgroundColorValue : tintColorValue;
        final int foregroundColor = isMine ? foregroundColorMine : foregroundColorValue;

        card.setCardBackgroundColor(backgroundColor);
        downloadButton.setBackgroundColor(tintColor);
        downloadButton.setIconTint(ColorHelper.createSolidColorStateList(foregroundColorValue));

        messageText.setTextColor(foregroundColor);
        messageText.setLinkTextColor(foregroundColor);
    }

    void bindFile(@NonNull FileMessageContent file) {
        messageText.setText(file.getName());
        // The listener captures this file and is replaced on each bind, so a recycled row
        // downloads the file it now shows.
        downloadButton.setOnClickListener(v -> file.download(itemView.getContext()));
    }
}
