package im.crisp.client.external;

import im.crisp.client.external.data.message.Message;

import java.util.Map;

/**
 * Listen to each chatbox lifecycle/user interaction event
 * <p>
 * Implement {@link EventsCallback} interface in your class and override all required methods.
 *
 */
public interface EventsCallback
{
    /**
     * Called when chatbox is opened
     */
    void onChatOpened();

    /**
     * Called when chatbox is closed
     */
    void onChatClosed();

    /**
     * Called when session is loaded
     *
     * @param sessionIdentifier sessionIdentifier loaded
     */
    void onSessionLoaded(String sessionIdentifier);

    /**
     * Called when the user sends a message
     *
     * @param message the user message sent
     */
    void onMessageSent(Message message);

    /**
     * Called when we receive a new message.
     *
     * @param message the message received
     */
    void onMessageReceived(Message message);

    /**
     * Called when new push notification is received
     *
     * @param data notification data
     */
    void onNotificationReceived(Map<String, String> data);
}
