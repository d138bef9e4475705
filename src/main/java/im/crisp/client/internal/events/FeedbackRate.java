/*
 * Outbound event sending the user's rating of the session, a star count and a comment. Both values
 * are serialized exactly as given.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class FeedbackRate extends OutboundEvent {
    @SerializedName("stars")
    private final int stars;
    @SerializedName("comment")
    private final String comment;

    public FeedbackRate(int stars, String comment) {
        eventName = "session:feedback:rate";
        this.stars = stars;
        this.comment = comment;
    }
}
