/*
 * Base class for picker messages. It finds the shared card, the main and ask texts, the container
 * and the choice list, and themes them in updateStatusTexts. Binding is left to subclasses through
 * bindPick. This class declares ChoiceViewHolder.ChoiceListener without implementing it, so
 * concrete subclasses must supply its methods. Unlike the carousel holder, the constructor here
 * does not call updateStatusTexts, so textColor stays 0 until that method runs.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.utils.Labels;

abstract class PickerViewHolder
        extends MessageViewHolder
        implements ChoiceViewHolder.ChoiceListener {

    @NonNull
    protected final ViewGroup pickContent;
    @NonNull
    protected final CardView card;
    @NonNull
    protected final TextView mainText;
    @NonNull
    protected final TextView askText;
    @NonNull
    protected final RecyclerView pickerList;

    /**
     * Null until a subclass creates and assigns an adapter.
     */
    @Nullable
    protected PickerAdapter pickerAdapter;
    /**
     * Written only by updateStatusTexts; subclasses can read it after that has run.
     */
    @ColorInt
    protected int textColor;

    protected PickerViewHolder(View itemView) {
        super(itemView);

        pickContent = itemView.findViewById(R.id.crisp_sdk_pick_content);
        card = itemView.findViewById(R.id.crisp_sdk_pick_card);
        mainText = itemView.findViewById(R.id.crisp_sdk_pick_text_main);
        askText = itemView.findViewById(R.id.crisp_sdk_pick_text_ask);
        pickerList = itemView.findViewById(R.id.crisp_sdk_pick_picker);
    }

    @Override
    protected void updateStatusTexts(@NonNull Context context) {
        super.updateStatusTexts(context);

        Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        int background = themeColor.getRegular(context);
        // The text and link colors use the theme's reverse color, which contrasts with the card's
        // regular-color background.
        this.textColor = themeColor.getReverse(context);

        this.card.setCardBackgroundColor(background);
        this.mainText.setTextColor(this.textColor);
        this.mainText.setLinkTextColor(this.textColor);
        this.askText.setTextColor(this.textColor);
        this.askText.setLinkTextColor(this.textColor);
    }

    /**
     * messageId is passed through to subclasses unchanged.
     */
    abstract void bindPick(@NonNull PickerMessageContent pick, long messageId);

}
