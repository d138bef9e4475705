package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.PickerMessageContent.PickOption;

import java.util.List;

/**
 * One choice button per option. Built with a picker content, the adapter answers the choices
 * itself: the selected option is stored on the content and sent as a message update.
 */
final class PickerAdapter extends RecyclerView.Adapter<ChoiceViewHolder> implements ChoiceViewHolder.ChoiceListener {
    @NonNull
    private final List<PickOption> options;
    @NonNull
    private final ChoiceViewHolder.ChoiceListener listener;
    @Nullable
    private final PickerMessageContent content;
    private final long messageId;

    /**
     * Holders report taps to the given listener, not to this adapter; content stays null and
     * messageId 0.
     */
    PickerAdapter(@NonNull List<PickOption> options, @NonNull ChoiceViewHolder.ChoiceListener listener) {
        this.options = options;
        this.listener = listener;
        this.content = null;
        this.messageId = 0;
    }

    /**
     * The adapter is its own listener, so a tap on any choice comes back to onChoiceSelected
     * below.
     */
    PickerAdapter(@NonNull PickerMessageContent content, long messageId) {
        this.options = content.getChoices();
        this.listener = this;
        this.content = content;
        this.messageId = messageId;
    }

    /**
     * Rebinds every choice, which unchecks the ones the user tapped but the content did not keep.
     */
    void reset() {
        notifyDataSetChanged();
    }

    /**
     * True once any option is selected; an empty list counts as unanswered.
     */
    private boolean isAnswered() {
        for (PickOption option : options) {
            if (option.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_sdk_row_message_picker_choice, parent, false);
        return new ChoiceViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        PickOption option = options.get(position);
        // Every bind scans all options, so binding n rows costs n checks each.
        holder.bind(option, isAnswered());
        // Once answered, the chosen option keeps the enabled colours, not clickable; the others fade.
        boolean chosen = option.isSelected() && !option.isClickOnly();
        if (chosen) {
            holder.itemView.setEnabled(true);
        }
        // Set on every bind, because a recycled holder keeps the clickable state of the row it
        // showed before.
        holder.itemView.setClickable(!chosen);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * The notification prompt (-10007) is local: "ok" asks for the permission, the other answer
     * closes it. Any other picker stores the choice and sends it.
     */
    @Override
    public void onChoiceSelected(Context context, PickOption pickedOption) {
        if (messageId == -10007L) {
            if ("ok".equals(pickedOption.getValue())) {
                EventBus.getInstance().requestNotificationPermission();
            } else {
                EventBus.getInstance().onNotificationPromptReplied();
            }
            // Returns before touching content, so the prompt's choice is never stored on it or
            // sent.
            return;
        }
        content.setSelectedChoice(pickedOption);
        EventBus.getInstance().updateMessageContent(messageId, content);
        // Rebinds after the update so the chosen row locks and the others fade.
        reset();
    }
}
