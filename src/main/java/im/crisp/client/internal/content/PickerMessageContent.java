/*
 * Holds a picker prompt: an id, an optional question text, a required flag, a list of options and
 * a typed value. Each option carries its own selected flag, which is the picker's answer;
 * setSelectedChoice and setChannel rewrite every option's flag in one pass. Factory methods build
 * the local notification, feedback, opt-in and contact prompts and a sample, while fromContent and
 * toContent convert to and from the public PickerContent, keeping value, label, selection, icon
 * and action of each option. updateFrom carries the typed value and an earlier selection into a
 * replacement copy that lacks them, and PickerAdapter stores the user's tap here before sending
 * the whole content as an update.
 */
package im.crisp.client.internal.content;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.data.content.pick.OptInAction;
import im.crisp.client.internal.data.content.pick.RatingAction;
import im.crisp.client.internal.utils.Labels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class PickerMessageContent extends MessageContent {
    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("choices")
    private final List<PickOption> choices;

    @SerializedName("required")
    private final boolean required;

    /**
     * Local state: the text typed in answer to the picker (email or phone of the contact prompt).
     */
    @SerializedName("value")
    private String value;

    private PickerMessageContent(String id, String text, List<PickOption> choices, boolean required) {
        this.id = id;
        this.text = text;
        this.choices = choices;
        this.required = required;
    }

    static PickerMessageContent fromContent(PickerContent content) {
        final List<PickOption> choices = new ArrayList<>(content.getChoices().size());
        for (PickerContent.Choice choice : content.getChoices()) {
            // Each public choice is copied with its selection, icon and action, so a picker
            // answered elsewhere arrives already selected.
            choices.add(new PickOption(choice.getValue(), choice.getLabel(), choice.isSelected(), choice.getIcon(), choice.getAction()));
        }
        return new PickerMessageContent(content.getId(), content.getText(), choices, content.isRequired());
    }

    /**
     * Notification prompt (-10007): asks whether to turn on push notifications.
     */
    public static PickerMessageContent createNotificationPicker(Context context) {
        // PickerAdapter compares the picked value against "ok" to request the permission; any
        // other value, here "nothanks", just closes the prompt.
        return new PickerMessageContent("notification", context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask), Arrays.asList(
                new PickOption("ok", context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok)),
                new PickOption("nothanks", context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks))
        ), false);
    }

    /**
     * Rating prompt (-10005); the holder shows its own texts.
     */
    public static PickerMessageContent createFeedbackPicker(Context context) {
        // Both options start unselected and the picker is not required; the text is null, so the
        // public content built from it has no question text.
        return new PickerMessageContent("feedback", null, Arrays.asList(
                new PickOption(RatingAction.getPickValue(RatingAction.RATE), Labels.ThemeStrings.getRatingPickRate(context)),
                new PickOption(RatingAction.getPickValue(RatingAction.IGNORE), Labels.ThemeStrings.getRatingPickIgnore(context))
        ), false);
    }

    /**
     * Opt-in prompt (-10004); the holder shows its own texts.
     */
    public static PickerMessageContent createOptInPicker(Context context) {
        return new PickerMessageContent("opt_in", null, Arrays.asList(
                new PickOption(OptInAction.getPickValue(OptInAction.POSSIBLE), Labels.ThemeStrings.getPromptPickYes(context)),
                new PickOption(OptInAction.getPickValue(OptInAction.ALREADY_PLAYED_OR_DECLINED), Labels.ThemeStrings.getPromptPickNo(context))
        ), false);
    }

    /**
     * Contact prompt (-10002): one option per channel the method allows, labelled as the channel.
     *
     * @return The picker, or null without a method
     */
    @Nullable
    public static PickerMessageContent createContactPicker(@Nullable ContactMethod method) {
        // Capacity two, since at most the email and phone options are added.
        final List<PickOption> choices = new ArrayList<>(2);
        // UNDECIDED offers both channels, email first; EMAIL or PHONE offers just that one; any
        // other method, null included, adds nothing, so the method returns null.
        if (method == ContactMethod.EMAIL || method == ContactMethod.UNDECIDED) {
            // Value and label are both the channel label, which is what setChannel matches on.
            choices.add(new PickOption(ContactChannel.EMAIL.getLabel(), ContactChannel.EMAIL.getLabel()));
        }
        if (method == ContactMethod.PHONE || method == ContactMethod.UNDECIDED) {
            choices.add(new PickOption(ContactChannel.PHONE.getLabel(), ContactChannel.PHONE.getLabel()));
        }
        // Unlike the other local prompts, the contact picker is marked required.
        return choices.isEmpty() ? null : new PickerMessageContent("contact", null, choices, true);
    }

    /**
     * Sample picker for the chat templates.
     */
    public static PickerMessageContent createSample() {
        return new PickerMessageContent("sample", "Sure, could you tell me why?", Arrays.asList(
                new PickOption("price", "It is too expensive"),
                new PickOption("feature", "A feature is missing")
        ), true);
    }

    public String getAskText() {
        return text;
    }

    public List<PickOption> getChoices() {
        return choices;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Selects the given option and unselects the others; null unselects all.
     */
    public void setSelectedChoice(@Nullable PickOption option) {
        for (PickOption choice : choices) {
            // Compared by identity: only the very instance passed, taken from this list, becomes
            // selected, and an equal-looking option from another content selects nothing.
            choice.selected = choice == option;
        }
    }

    /**
     * Selects the option labelled as the channel.
     */
    public void setChannel(ContactChannel channel) {
        for (PickOption choice : choices) {
            // Matched by label: on an UNDECIDED contact picker, setChannel with PHONE selects the
            // second option and clears the first.
            choice.selected = channel.getLabel().equals(choice.label);
        }
    }

    @Override
    public void updateFrom(@Nullable MessageContent previous) {
        if (!(previous instanceof PickerMessageContent)) {
            return;
        }
        final PickerMessageContent picker = (PickerMessageContent) previous;
        // The value is copied before the selection check below, so it is carried over even when
        // that check returns early.
        if (value == null) {
            value = picker.value;
        }
        // If this content already has any selected option, it is kept as is and the earlier
        // selection is ignored.
        for (PickOption choice : choices) {
            if (choice.selected) {
                return;
            }
        }
        // Otherwise the earlier selection is matched by value, not position: if the previous copy
        // had "price" selected, the option valued "price" here becomes selected wherever it sits,
        // and the |= keeps a match found against any earlier option.
        for (PickOption choice : choices) {
            for (PickOption previousChoice : picker.choices) {
                choice.selected |= previousChoice.selected && Objects.equals(previousChoice.value, choice.value);
            }
        }
    }

    @Override
    public Content toContent() {
        final List<PickerContent.Choice> externalChoices = new ArrayList<>(choices.size());
        for (PickOption choice : choices) {
            // Selection, icon and action go along with value and label, so converting to public
            // content and back keeps the answer.
            externalChoices.add(new PickerContent.Choice.Builder(choice.value, choice.label)
                    .setSelected(choice.selected)
                    .setIcon(choice.icon)
                    .setAction(choice.action)
                    .build());
        }
        return new PickerContent.Builder(id, text, externalChoices).setRequired(required).build();
    }

    public static final class PickOption {
        @SerializedName("value")
        private final String value;

        @SerializedName("label")
        private final String label;

        /**
         * The only mutable part of an option, written by setSelectedChoice, setChannel and
         * updateFrom in the outer class.
         */
        @SerializedName("selected")
        private boolean selected;

        @SerializedName("icon")
        private final String icon;

        @SerializedName("action")
        private final PickerContent.Choice.Action action;

        /**
         * Short form used by the local factories: unselected, with no icon and no action.
         */
        private PickOption(String value, String label) {
            this(value, label, false, null, null);
        }

        private PickOption(String value, String label, boolean selected, String icon, PickerContent.Choice.Action action) {
            this.value = value;
            this.label = label;
            this.selected = selected;
            this.icon = icon;
            this.action = action;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * @return The icon (an emoji), or null when empty
         */
        @Nullable
        public String getIconText() {
            // An empty icon string is treated like a missing one, so "" comes back as null.
            return icon == null || icon.isEmpty() ? null : icon;
        }

        /**
         * An option with an action (frame or link) stays clickable once the picker is answered.
         */
        public boolean isClickOnly() {
            // PickerAdapter leaves such an option clickable even when it is the selected one.
            return action != null;
        }
    }
}
