package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.utils.Labels;

/**
 * A {@link RecyclerView.ViewHolder} representing a Chat Message Picker.<p>
 * The {@link #bind(PickerMessageContent, long)} method is responsible for showing data in the
 * Views associated to this ViewHolder.
 *
 * @see PickerMessageContent
 */
final class PickerMessageViewHolder extends MessageViewHolder {
    private final CardView cardView;
    private final TextView textView;
    private final RecyclerView choiceList;
    /**
     * Cached by updateStatusTexts so bind can render markdown with the theme's reverse color.
     */
    private int textColor;

    PickerMessageViewHolder(View itemView) {
        super(itemView);
        // The views are looked up before updateStatusTexts runs, since it colours cardView and
        // textView; calling it earlier would throw NullPointerException.
        cardView = itemView.findViewById(R.id.crisp_sdk_picker_card);
        textView = itemView.findViewById(R.id.crisp_sdk_picker_text);
        choiceList = itemView.findViewById(R.id.crisp_sdk_picker_choices);
        // Applies the theme colors once at creation; bind relies on textColor having been set
        // here.
        updateStatusTexts(itemView.getContext());
    }

    @Override
    protected void updateStatusTexts(Context context) {
        super.updateStatusTexts(context);
        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        final int regular = themeColor.getRegular(context);
        final int reverse = themeColor.getReverse(context);
        // Text and links take the reverse colour drawn over the regular-coloured card, and the
        // same value is kept for the markdown rendered in bind.
        textColor = reverse;
        cardView.setCardBackgroundColor(regular);
        textView.setTextColor(reverse);
        textView.setLinkTextColor(reverse);
    }

    /**
     * Binds a {@link PickerMessageContent} object to the View.
     *
     * @param content       the {@link PickerMessageContent} object to display.
     * @param messageId     the message fingerprint handed to the choices adapter.
     */
    void bind(PickerMessageContent content, long messageId) {
        renderMarkdown(cardView, textColor, textColor, textView, content.getAskText());
        // A new adapter is built on each bind, so the choices of a recycled row never mix with the
        // previous picker's.
        PickerAdapter adapter = new PickerAdapter(content, messageId);
        // Replacing the adapter drops the old one's holders, so no choice view carries over from
        // the previous picker.
        choiceList.setAdapter(adapter);
    }
}
