/*
 * A picker row for a rating prompt. The constructor renders the rating texts into the inherited
 * views, and bindPick wraps the message's choices in a fresh PickerAdapter. A chosen option's
 * value is compared with the RatingAction pick values to request a rating and close, or to ignore
 * the prompt. Any other value triggers neither.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.content.pick.RatingAction;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.PickerMessageContent.PickOption;
import im.crisp.client.internal.utils.Labels.ThemeStrings;

import java.util.List;

/**
 * Rating message view holder class.
 */
final class RatingHolder extends PickerViewHolder {
    RatingHolder(@NonNull View itemView) {
        super(itemView);
        updateStatusTexts(itemView.getContext());
    }

    @Override
    protected void updateStatusTexts(@NonNull Context context) {
        super.updateStatusTexts(context);
        renderMarkdown(card,
                textColor,
                textColor,
                mainText,
                ThemeStrings.getRatingMainText(context));
        renderMarkdown(card,
                textColor,
                textColor,
                askText,
                ThemeStrings.getRatingAskText(context));
    }

    @Override
    void bindPick(@NonNull PickerMessageContent pick, long messageId) {
        final List<PickOption> optionList = pick.getChoices();
        pickerAdapter = new PickerAdapter(optionList, this);
        pickerList.setAdapter(pickerAdapter);
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickOption option) {
        final String value = option.getValue();
        if (RatingAction.getPickValue(RatingAction.RATE).equals(value)) {
            EventBus.getInstance().requestRateAndClose();
        } else if (RatingAction.getPickValue(RatingAction.IGNORE).equals(value)) {
            EventBus.getInstance().ignoreRatePrompt();
        }
        pickerAdapter.reset();
    }
}
