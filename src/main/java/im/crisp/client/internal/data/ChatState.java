package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.data.content.pick.OptInAction;
import im.crisp.client.internal.data.content.pick.RatingAction;

/**
 * The chatbox state of a session (the "state" key of the joined session), kept in the cache and
 * synced to the server with each change: activity, draft, unread count, the prompts' answers,
 * the last author and the scroll offset.
 */
public final class ChatState {
    @SerializedName("active")
    private boolean active;

    @Nullable
    @SerializedName("text")
    private String storedText;

    /**
     * Saved and restored with the session state as is. This class does no range check.
     */
    @SerializedName("unread_count")
    private int unreadCount;

    @Nullable
    @SerializedName("contact_method")
    private ContactMethod contactMethod;

    @Nullable
    @SerializedName("rating_action")
    private RatingAction ratingAction;

    @Nullable
    @SerializedName("opt_in_action")
    private OptInAction optInAction;

    @Nullable
    @SerializedName("last_author")
    private Author lastAuthor;

    @SerializedName("awaiting_operator")
    private boolean awaitingOperator;

    @SerializedName("scroll_offset")
    private int scrollOffset;

    /**
     * @return Whether the flag changed
     */
    public boolean setActive(boolean active) {
        // Reports whether the flag flipped, so callers can act only on a real change.
        final boolean changed = this.active != active;
        this.active = active;
        return changed;
    }

    @Nullable
    public String getStoredText() {
        return storedText;
    }

    public void setStoredText(@Nullable String storedText) {
        this.storedText = storedText;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Nullable
    public ContactMethod getContactMethod() {
        return contactMethod;
    }

    public void setContactMethod(@Nullable ContactMethod contactMethod) {
        this.contactMethod = contactMethod;
    }

    public void setRatingAction(@Nullable RatingAction ratingAction) {
        this.ratingAction = ratingAction;
    }

    /**
     * True for any recorded action, including DEFAULT while the prompt is still open.
     */
    public boolean hasRating() {
        return ratingAction != null;
    }

    /**
     * @return Whether the rating prompt waits for an answer
     */
    public boolean isRatingPending() {
        // A null action means no rating prompt, which is neither pending nor resolved.
        return ratingAction == RatingAction.DEFAULT;
    }

    /**
     * @return Whether the user chose to rate, so the feedback form is offered
     */
    public boolean isFeedbackEnabled() {
        return ratingAction == RatingAction.RATE;
    }

    /**
     * @return Whether the rating was submitted, which ends the feedback
     */
    public boolean isResolved() {
        return ratingAction == RatingAction.SUBMITTED;
    }

    public void setOptInAction(@Nullable OptInAction optInAction) {
        this.optInAction = optInAction;
    }

    /**
     * With a null action the opt-in is neither possible nor handled.
     */
    public boolean isOptInPossible() {
        return optInAction == OptInAction.POSSIBLE;
    }

    public boolean isOptInHandled() {
        return optInAction == OptInAction.ALREADY_PLAYED_OR_DECLINED;
    }

    @Nullable
    public Author getLastAuthor() {
        return lastAuthor;
    }

    public void setLastAuthor(@Nullable Author lastAuthor) {
        this.lastAuthor = lastAuthor;
    }

    public boolean isAwaitingOperator() {
        return awaitingOperator;
    }

    public void setAwaitingOperator(boolean awaitingOperator) {
        this.awaitingOperator = awaitingOperator;
    }

    /**
     * @return The scroll offset of the message list, in dp
     */
    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        // Stored in dp, as getScrollOffset states. No conversion happens here.
        this.scrollOffset = scrollOffset;
    }
}
