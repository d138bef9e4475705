package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * The user's rating was stored.
 */
public final class FeedbackRated extends ErrorModel {
    /**
     * Answers FeedbackRate; carries no data beyond its possible error.
     */
    public FeedbackRated() {
        eventName = "session:feedback:rated";
    }
}
