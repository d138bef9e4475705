/*
 * Shows a carousel message as a themed card with markdown text above a list of targets rendered by
 * TargetAdapter. Colors are set in updateStatusTexts, which the constructor calls, and bind reuses
 * the stored text color. The target list is built with a fresh adapter on every bind.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.graphics.SpacingItemDecoration;
import im.crisp.client.internal.ui.views.WrapMaxHeightLinearLayoutManager;
import im.crisp.client.internal.utils.Labels;

final class CarouselMessageViewHolder extends MessageViewHolder {

    private final CardView card;
    private final TextView text;
    private final RecyclerView targets;
    private int textColor;

    CarouselMessageViewHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);
        targets = itemView.findViewById(R.id.crisp_sdk_message_targets);
        targets.setLayoutManager(new WrapMaxHeightLinearLayoutManager(context));
        // Adds a SpacingItemDecoration to the target list, oriented HORIZONTAL and built with the
        // value 4.
        targets.addItemDecoration(new SpacingItemDecoration(context, RecyclerView.HORIZONTAL, 4));
        // Calling the override here sets textColor before the first bind reads it.
        updateStatusTexts(itemView.getContext());
    }

    @Override
    protected void updateStatusTexts(Context context) {
        super.updateStatusTexts(context);

        Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        int backgroundColor = themeColor.getRegular(context);
        // Kept in a field because bind passes it to renderMarkdown for both text and link colors.
        this.textColor = themeColor.getReverse(context);

        card.setCardBackgroundColor(backgroundColor);
        text.setTextColor(this.textColor);
        text.setLinkTextColor(this.textColor);
    }

    void bind(CarouselMessageContent carouselContent) {
        renderMarkdown(this.card, this.textColor, this.textColor, this.text, carouselContent.getText());
        ((WrapMaxHeightLinearLayoutManager) targets.getLayoutManager()).updateMaxHeight();
        // A new adapter per bind; it keeps the message's target list by reference.
        TargetAdapter adapter = new TargetAdapter(carouselContent.getTargets());
        targets.setAdapter(adapter);
    }

}
