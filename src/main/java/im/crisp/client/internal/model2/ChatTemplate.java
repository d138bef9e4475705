/*
 * Gson model of a chat state and its message list, whose messages applyTemplate can replace with a
 * fixed sample conversation. Each template type builds its own hard-coded sequence of user,
 * operator or rich-content messages. The message flags are preset so each message shows as already
 * delivered instead of sending or failed. Each read of the messages returns a null-free copy.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatState;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.theme.TemplateSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChatTemplate {
    @SerializedName("state")
    private ChatState state;
    @Nullable
    @SerializedName("message")
    private List<ChatMessage> messages;

    public List<ChatMessage> getMessages() {
        // Returns an empty list rather than null when no messages exist, and filters nulls on each
        // call.
        return messages != null ? ChatMessage.filterNonNull(messages) : Collections.emptyList();
    }

    public ChatState getState() {
        return state;
    }

    public void applyTemplate(TemplateSource.TemplateType templateType, @Nullable Operator operator) {
        // A template type matched by no case leaves the messages as they were deserialized.
        switch (templateType) {
            case DEFAULT:
                fillDefaultMessages();
                break;
            case PICKER:
                fillPickerMessages(operator);
                break;
            case CAROUSEL:
                fillCarouselMessages();
                break;
        }
    }

    private void fillDefaultMessages() {
        // Capacity 2 matches the two messages added below.
        messages = new ArrayList<>(2);

        ChatMessage message = ChatMessage.createUserMessage(new TextMessageContent("Oh, hello! I need help"));
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setRead(true);
        // This message starts the streak and the next one ends it, so the two show as one grouped
        // block; only the second shows the read mark.
        message.setFirstMessageStreak(true);
        message.setLastMessageStreak(false);
        message.setDisplayReadMark(false);

        messages.add(message);

        message = ChatMessage.createUserMessage(new TextMessageContent("I am having some trouble setting up the product."));
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setRead(true);
        message.setFirstMessageStreak(false);
        message.setLastMessageStreak(true);
        message.setDisplayReadMark(true);

        messages.add(message);
    }

    private void fillPickerMessages(@Nullable Operator operator) {
        // Builds three messages in order: a user request, a picker sample and an operator reply.
        messages = new ArrayList<>(3);

        ChatMessage message = ChatMessage.createUserMessage(new TextMessageContent("Hi, the current plan is not working for me. I'd like to get a refund."));
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setRead(true);
        message.setFirstMessageStreak(true);
        // Both first and last in its streak, so this message stands alone in its own group.
        message.setLastMessageStreak(true);
        message.setDisplayReadMark(true);

        messages.add(message);

        message = ChatMessage.createMessage(PickerMessageContent.createSample(), true);
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setFirstMessageStreak(true);
        message.setLastMessageStreak(true);

        messages.add(message);

        // The operator is passed through unchanged and may be null.
        ChatMessage operatorMessage = ChatMessage.createOperatorMessage(new TextMessageContent("May I help you?"), true, operator);
        operatorMessage.setDelivering(false);
        operatorMessage.setDeliveryFailed(false);
        operatorMessage.setFirstMessageStreak(true);
        operatorMessage.setLastMessageStreak(true);

        messages.add(operatorMessage);
    }

    private void fillCarouselMessages() {
        // Builds three messages in order: an opening text, a user reply and a carousel sample.
        messages = new ArrayList<>(3);

        ChatMessage message = ChatMessage.createMessage(new TextMessageContent("Hey, do you want to see 3 examples of customers already using this feature?"), true);
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setFirstMessageStreak(true);
        message.setLastMessageStreak(true);

        messages.add(message);

        message = ChatMessage.createUserMessage(new TextMessageContent("Yes, please!"));
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setFirstMessageStreak(true);
        message.setLastMessageStreak(true);

        messages.add(message);

        message = ChatMessage.createMessage(CarouselMessageContent.createSample(), true);
        message.setDelivering(false);
        message.setDeliveryFailed(false);
        message.setFirstMessageStreak(true);
        message.setLastMessageStreak(true);

        messages.add(message);
    }
}
