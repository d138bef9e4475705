package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatState;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ErrorModel;
import im.crisp.client.internal.util.SessionDataUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The joined session ("session:joined"): its id, the chatbox state, the message history, the
 * messages not processed yet, the current operator, the operators' availability and what is
 * known of the user. JSON keys: session_id, state, messages, unprocessed, operator,
 * users_available, users_available_at, email, phone, nickname, avatar, company, data, segments.
 * Java serialization (the cache) goes through this JSON, and restores the event name.
 */
public final class SessionJoinedEvent extends ErrorModel implements Serializable {
    /**
     * The stream holds one JSON string, so fields added later do not break cached events. A
     * renamed JSON key loses its value on restore.
     */
    static final long serialVersionUID = 1L;
    public static final String EVENT_NAME = "session:joined";

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("state")
    private ChatState state;

    @Nullable
    @SerializedName("messages")
    private List<ChatMessage> messages;

    @Nullable
    @SerializedName("unprocessed")
    private List<ChatMessage> unprocessed;

    @Nullable
    @SerializedName("operator")
    private Operator operator;

    @SerializedName("users_available")
    private boolean usersAvailable;

    @Nullable
    @SerializedName("users_available_at")
    private Date usersAvailableAt;

    @Nullable
    @SerializedName("email")
    private String email;

    @Nullable
    @SerializedName("phone")
    private String phone;

    @Nullable
    @SerializedName("nickname")
    private String nickname;

    @Nullable
    @SerializedName("avatar")
    private URL avatar;

    @Nullable
    @SerializedName("company")
    private Company company;

    /**
     * Defaults for when the JSON leaves the key out, so setData and setSegments have something to
     * work on.
     */
    @SerializedName("data")
    private JsonObject data = new JsonObject();

    @SerializedName("segments")
    private List<String> segments = new ArrayList<>(0);

    /**
     * Set by prepare when the server sent no state and a new one was made, so it must be synced.
     */
    private transient boolean stateChanges;

    /**
     * Gson builds the object through this constructor. Java deserialization does not run it, so
     * readObject sets the name again.
     */
    public SessionJoinedEvent() {
        eventName = EVENT_NAME;
    }

    /**
     * Normalises the session after parsing: a missing state becomes a new one, null messages are
     * dropped.
     */
    public void prepare() {
        // Must run after parsing and before state is read: markConversationStarted,
        // hasContactPrompt and isFeedbackRequired dereference state without a check.
        if (state == null) {
            state = new ChatState();
            stateChanges = true;
        }
        // After this, messages and unprocessed are never null.
        messages = getMessages();
        unprocessed = getUnprocessedMessages();
    }

    public String getSessionId() {
        return sessionId;
    }

    public ChatState getState() {
        return state;
    }

    public boolean hasStateChanges() {
        return stateChanges;
    }

    /**
     * Marks the conversation as started by the user's first message: an operator's answer is
     * awaited from then on.
     *
     * @return Whether the state changed
     */
    public boolean markConversationStarted() {
        // Returns false on a repeated call, so callers sync the state only once.
        if (state.isAwaitingOperator()) {
            return false;
        }
        state.setAwaitingOperator(true);
        return true;
    }

    public boolean hasContactPrompt() {
        return state.getContactMethod() != null;
    }

    /**
     * @return Whether the rating prompt must be answered before the user writes again
     */
    public boolean isFeedbackRequired() {
        return state.isRatingPending();
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        // When the list is null, the fresh empty list returned is not stored, so changes to it are
        // lost.
        return messages != null ? ChatMessage.filterNonNull(messages) : new ArrayList<>(0);
    }

    @NonNull
    public List<ChatMessage> getUnprocessedMessages() {
        return unprocessed != null ? ChatMessage.filterNonNull(unprocessed) : new ArrayList<>(0);
    }

    /**
     * @return The number of operator messages in the history that the user has not read
     */
    public int getUnreadCount() {
        int count = 0;
        // Counts only the history; unprocessed messages are not included.
        for (ChatMessage message : getMessages()) {
            if (!message.isFromClient() && !message.getRead()) {
                count++;
            }
        }
        return count;
    }

    @Nullable
    public Operator getOperator() {
        return operator;
    }

    public boolean isUsersAvailable() {
        return usersAvailable;
    }

    public void setUsersAvailable(boolean usersAvailable) {
        this.usersAvailable = usersAvailable;
    }

    public void setUsersAvailableAt(@Nullable Date usersAvailableAt) {
        this.usersAvailableAt = usersAvailableAt;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    public void clearEmail() {
        this.email = null;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    @Nullable
    public String getUserNickname() {
        return nickname;
    }

    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    @Nullable
    public URL getUserAvatar() {
        return avatar;
    }

    public void setAvatar(@Nullable URL avatar) {
        this.avatar = avatar;
    }

    public void setCompany(@Nullable Company company) {
        this.company = company;
    }

    /**
     * Merges the given properties into the session data.
     */
    public void setData(@NonNull JsonObject data) {
        SessionDataUtils.merge(data, this.data);
    }

    /**
     * Adds the segments, or replaces the current ones when replace is set.
     */
    public void setSegments(@NonNull List<String> segments, boolean replace) {
        // Order is kept and duplicates are skipped, also within the given list: ["a","b"] plus
        // ["b","c"] gives ["a","b","c"]; with replace it gives ["b","c"]. Replacing with an empty
        // list clears them.
        if (replace) {
            this.segments.clear();
        }
        for (String segment : segments) {
            if (!this.segments.contains(segment)) {
                this.segments.add(segment);
            }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // stateChanges is transient and not in the JSON, so a restored event reports no state
        // changes.
        out.writeObject(GsonProvider.get().toJson(this));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // readObject cannot swap in another instance, so the JSON is parsed into a temporary one
        // and its fields are copied over.
        final SessionJoinedEvent session = GsonProvider.get().fromJson((String) in.readObject(), SessionJoinedEvent.class);
        // The constructor does not run during Java deserialization.
        eventName = EVENT_NAME;
        sessionId = session.sessionId;
        state = session.state;
        messages = session.messages;
        unprocessed = session.unprocessed;
        operator = session.operator;
        usersAvailable = session.usersAvailable;
        usersAvailableAt = session.usersAvailableAt;
        email = session.email;
        phone = session.phone;
        nickname = session.nickname;
        avatar = session.avatar;
        company = session.company;
        data = session.data;
        segments = session.segments;
    }
}
