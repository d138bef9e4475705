package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * The server asks the user to rate the conversation.
 */
public final class FeedbackRequest extends ErrorModel {
    /**
     * Carries no fields; the user's answer goes back as FeedbackRate.
     */
    public FeedbackRequest() {
        eventName = "session:request:feedback";
    }
}
