/*
 * A picker row for an opt-in prompt. The constructor renders the prompt texts into the inherited
 * views, and bindPick wraps the message's choices in a fresh PickerAdapter. A chosen option's
 * value is compared with the OptInAction pick values to start the opt-in or mark the prompt as
 * played. Any other value triggers neither.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.content.pick.OptInAction;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.PickerMessageContent.PickOption;
import im.crisp.client.internal.utils.Labels.ThemeStrings;

import java.util.List;

/**
 * Prompt message view holder class.
 */
final class PromptHolder extends PickerViewHolder {
    PromptHolder(@NonNull View itemView) {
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
                ThemeStrings.getPromptMainText(context));
        renderMarkdown(card,
                textColor,
                textColor,
                askText,
                ThemeStrings.getPromptAskText(context));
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
        if (OptInAction.getPickValue(OptInAction.POSSIBLE).equals(value)) {
            EventBus.getInstance().startOptIn();
        } else if (OptInAction.getPickValue(OptInAction.ALREADY_PLAYED_OR_DECLINED).equals(value)) {
            EventBus.getInstance().markPromptPlayed();
        }
        pickerAdapter.reset();
    }
}
