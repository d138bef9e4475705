/*
 * Represents one entry of the chat thread, either built locally or parsed from JSON by Gson
 * through the @SerializedName keys. Static factories build two kinds of message. Local system
 * messages (typing, greeting, prompts, connection notice) are marked read and sent by the
 * operator, and most carry a fixed negative fingerprint. Client messages are built from the
 * session held in CrispCache. Persisted fields sit beside transient display and delivery state
 * (streak flags, delivery progress, read mark), which copyStateFrom carries over to a replacing
 * instance. Java serialization is routed through a Gson JSON string, and toMessage turns an entry
 * into the public Message type using the cached settings and session.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.User;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.content.AudioMessageContent;
import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.content.FieldMessageContent;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.model2.LinkPreview;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.Labels;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two messages count as equal when their fingerprints match, so a rebuilt system message with the
 * same fixed fingerprint is treated as the one already shown.
 */
public final class ChatMessage implements Serializable {
    static final long serialVersionUID = 1L;
    public static final String KEY_CONTENT = "content";
    public static final String KEY_FINGERPRINT = "fingerprint";
    public static final String KEY_FROM = "from";
    public static final String KEY_IS_ME = "is_me";
    public static final String KEY_ORIGIN = "origin";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TYPE = "type";
    public static final String KEY_READ = "read";
    public static final String KEY_USER = "user";
    public static final String KEY_REMOVED = "removed";
    public static final String KEY_AUTOMATED = "automated";
    public static final String KEY_SEND_TIMESTAMP = "sendTimestamp";
    public static final String KEY_DELIVERING = "delivering";
    public static final String KEY_DELIVERY_FAILED = "deliveryFailed";
    public static final String KEY_IS_FIRST_MESSAGE_STREAK = "isFirstMessageStreak";
    public static final String KEY_IS_LAST_MESSAGE_STREAK = "isLastMessageStreak";
    public static final String KEY_DISPLAY_READ_MARK = "displayReadMark";
    /**
     * Captures the generic List<LinkPreview> type for Gson, which List.class alone cannot express
     * because of type erasure.
     */
    public static final Type PREVIEW_TYPE_TOKEN = new TypeToken<List<LinkPreview>>() {}.getType();

    @SerializedName(ChatMessage.KEY_CONTENT)
    private MessageContent content;

    /**
     * Identity of the message, used by equals and matchesFingerprint. Local prompts use fixed
     * negative values, and the other factories derive one from the timestamp with
     * AppNameProvider.generateFingerprint.
     */
    @SerializedName(ChatMessage.KEY_FINGERPRINT)
    private long fingerprint;

    @SerializedName(ChatMessage.KEY_FROM)
    private Sender from;

    @SerializedName(ChatMessage.KEY_IS_ME)
    private boolean isMe;

    /**
     * Can be null after Gson parsing, so reads go through getOrigin, which falls back to CHAT.
     */
    @SerializedName(ChatMessage.KEY_ORIGIN)
    private Origin origin;

    @SerializedName(ChatMessage.KEY_PREVIEW)
    private List<LinkPreview> preview;

    @SerializedName(KEY_TIMESTAMP)
    private Date timestamp;

    @SerializedName(KEY_TYPE)
    private ContentType type;

    @SerializedName(KEY_READ)
    private boolean read;

    /**
     * The public constructors never leave this null: a null author is replaced by
     * Author.createDefault().
     */
    @SerializedName(KEY_USER)
    private Author user;

    @SerializedName(KEY_REMOVED)
    private boolean removed;

    @SerializedName(KEY_AUTOMATED)
    private boolean automated;

    /**
     * Both constructors start this equal to timestamp, and setSendTimestamp can move it
     * afterwards.
     */
    @SerializedName(KEY_SEND_TIMESTAMP)
    private transient Date sendTimestamp;

    @SerializedName(KEY_DELIVERING)
    private transient boolean delivering;

    @SerializedName(KEY_DELIVERY_FAILED)
    private transient boolean deliveryFailed;

    @SerializedName(KEY_IS_FIRST_MESSAGE_STREAK)
    private transient boolean firstMessageStreak;

    /**
     * Starts true, so a new message counts as the last of its streak until
     * setLastMessageStreak(false) is called.
     */
    @SerializedName(KEY_IS_LAST_MESSAGE_STREAK)
    private transient boolean lastMessageStreak = true;

    @SerializedName(KEY_DISPLAY_READ_MARK)
    private transient boolean displayReadMark = false;

    /**
     * The fixed fingerprint makes every typing message equal to every other, so a list can find
     * and replace the indicator instead of stacking copies.
     */
    public static ChatMessage createTypingMessage() {
        return createMessageWithId(
                new TextMessageContent("typing…"),
                AppNameProvider.TYPING_DATE,
                -10003
        );
    }

    /**
     * Create the greeting message
     *
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createGreetingMessage() {
        Context context = Crisp.getContext();
        // The label text needs an Android Context, so without one no message can be built and
        // callers get null.
        if (context == null) {
            return null;
        }
        ChatMessage message = createMessageWithId(
                new TextMessageContent(Labels.ThemeStrings.getGreetingText(context)),
                AppNameProvider.GREETING_DATE,
                -10001
        );
        // Marked as both first and last of its streak, so the greeting stands as a streak of one
        // message.
        message.firstMessageStreak = true;
        message.lastMessageStreak = true;
        return message;
    }

    /**
     * Convert any API content to a chat entity
     *
     * @param content Any content
     * @return ChatMessage
     */
    public static ChatMessage createFromContent(Content content, Author author) {
        // Any IllegalArgumentException, whether from MessageContent.fromContent or the explicit
        // throw for an unconvertible type, is logged and turned into a null result. A null author
        // falls back to the default author.
        try {
            MessageContent innerContent = MessageContent.fromContent(content);
            if (innerContent == null) {
                throw new IllegalArgumentException("Unable to convert " + content.getClass().getSimpleName() + ". Ignoring...");
            }
            return createMessageWithAuthor(innerContent, new Date(), author);
        } catch (IllegalArgumentException ex) {
            Crisp.logException("Crisp", ex);
            return null;
        }
    }

    /**
     * Create user message from chat content
     *
     * @param content Chat message content
     * @return ChatMessage
     */
    public static ChatMessage createUserMessage(MessageContent content) {
        // With accountable false, the message is sent as USER, with isMe true and the author built
        // from the session's id, nickname and avatar.
        return createMessage(content, false);
    }

    public static ChatMessage createNotificationMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        // The notification picker appears only when all four hold: notifications are configured,
        // the permission is not granted, the cache has notifications enabled, and the user has not
        // yet replied. Otherwise the result is null.
        if (CrispNotificationClient.isFirebaseConfigured() && !CrispNotificationClient.hasNotificationPermission(context)) {
            CrispCache cache = CrispCache.obtain(context);
            boolean isNotificationEnabled = cache.isNotificationEnabled();
            boolean notificationHasReplied = cache.getNotificationStatus() == CrispNotificationClient.PermissionStatus.REPLIED;
            if (isNotificationEnabled && !notificationHasReplied) {
                return createMessageWithId(PickerMessageContent.createNotificationPicker(context), new Date(), -10007);
            }
        }
        return null;
    }

    /**
     * Create connection status message
     *
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createConnectionMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        // Takes the current date as its timestamp, unlike the typing and greeting messages, which
        // use dates from AppNameProvider.
        return createMessageWithId(new TextMessageContent(Labels.ThemeStrings.getConnectionText(context)), new Date(), -10006);
    }

    /**
     * Create the message thanking the user once the rating is submitted
     *
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createFeedbackSubmitted() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        // Gets a fingerprint generated from its timestamp rather than a fixed one, so each
        // thank-you message is a distinct entry. Its null author becomes the default author.
        return createMessageWithAuthor(new TextMessageContent(Labels.ThemeStrings.getRatingSubmittedText(context)), new Date(), null);
    }

    public static ChatMessage createFeedbackPrompt() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        // The fixed fingerprint means a rebuilt feedback prompt equals the one already in the
        // thread.
        return createMessageWithId(PickerMessageContent.createFeedbackPicker(context), new Date(), -10005);
    }

    /**
     * Create opt-in prompt message
     *
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createOptInPrompt() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        return createMessageWithId(PickerMessageContent.createOptInPicker(context), new Date(), -10004);
    }

    /**
     * Derives the fingerprint from the timestamp, so two messages created with the same Date value
     * share a fingerprint.
     */
    private static ChatMessage createMessageWithAuthor(MessageContent content, Date timestamp, Author author) {
        return createMessageFull(content, timestamp, AppNameProvider.generateFingerprint(timestamp), author);
    }

    /**
     * Uses the caller's fixed fingerprint and no author, so the default author is used.
     */
    private static ChatMessage createMessageWithId(MessageContent content, Date timestamp, long fingerprint) {
        return createMessageFull(content, timestamp, fingerprint, null);
    }

    /**
     * Each local message is sent as OPERATOR, with isMe false, a LOCAL origin, no previews and
     * read set to true. Because it is read, shouldNotify is false for it. The type comes from the
     * exact runtime class of content, so content must be non-null, and an unmapped class yields a
     * null type.
     */
    private static ChatMessage createMessageFull(MessageContent content, Date timestamp, long fingerprint, Author author) {
        return new ChatMessage(
                content,
                fingerprint,
                Sender.OPERATOR,
                false,
                new Origin(Origin.Kind.LOCAL),
                null,
                timestamp,
                ContentType.CLASS_TO_TYPE.get(content.getClass()),
                true,
                author);
    }

    /**
     * Create chat message to be sent
     *
     * @param content Chat message content
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createMessage(MessageContent content, boolean accountable) {
        // Same as createOperatorMessage with no operator, so an accountable message gets the
        // default author.
        return createOperatorMessage(content, accountable, null);
    }

    /**
     * As {@link #createMessage(MessageContent, boolean)}, but with an optional operator
     *
     * @param content Chat message content
     * @param accountable True if the message is sent as an operator
     * @param operator An optional operator authoring the message
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createOperatorMessage(MessageContent content, boolean accountable, Operator operator) {
        // Returns null until a session is stored in CrispCache, since the author and the sender
        // side depend on it.
        SessionJoinedEvent session = CrispCache.getInstance().getSession();
        if (session != null) {
            return new ChatMessage(
                    session,
                    new Origin(Origin.Kind.CHAT),
                    content,
                    accountable,
                    operator);
        }
        return null;
    }

    /**
     * Create prompt using the method of the existing contact prompt
     *
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createExistingContactPrompt() {
        return createContactPrompt(false);
    }

    /**
     * Create prompt to capture {@link ContactMethod#PHONE} or {@link ContactMethod#EMAIL}
     *
     * @param automated True to set a new prompt method, false to reuse the existing one
     * @return ChatMessage or null if the message can't be created
     */
    public static ChatMessage createContactPrompt(boolean automated) {
        // Call with true first, which stores the chosen method on the session state. The false
        // path, createExistingContactPrompt, only reads that stored method back.
        CrispCache cache = CrispCache.getInstance();

        SettingsEvent settings = cache.getSettings();
        SessionJoinedEvent session = cache.getSession();

        // Ensure a session has started
        if (settings == null
                || !settings.contact.isEnabled()
                || session == null
                || !(automated || session.hasContactPrompt())) {
            return null;
        }

        ContactMethod method;
        if (automated) {
            // Set initial prompt
            //
            // Ask for an E-Mail if the E-Mail channel is available, else for a phone number.
            if (settings.contact.getChannels().contains(ContactChannel.EMAIL)) {
                method = ContactMethod.EMAIL;
            } else {
                method = ContactMethod.PHONE;
            }
            // Stored so that a later createExistingContactPrompt rebuilds the prompt with the same
            // method.
            session.getState().setContactMethod(method);
        } else {
            // Reuse the method of the existing prompt
            method = session.getState().getContactMethod();
        }

        // The factory can return null for the method it is given, in which case no prompt message
        // is produced.
        PickerMessageContent content = PickerMessageContent.createContactPicker(method);
        if (content == null) {
            return null;
        }
        // A fixed fingerprint, so a re-created contact prompt is equal to the one already shown.
        return createMessageWithId(
                content,
                new Date(),
                -10002);
    }

    public ChatMessage(MessageContent content,
                        long fingerprint,
                        Sender from,
                        boolean isMe,
                        Origin origin,
                        List<LinkPreview> preview,
                        Date timestamp,
                        ContentType type,
                        boolean read,
                        Author user) {
        // Delegates with removed and automated set to false.
        this(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, false, false);
    }

    public ChatMessage(MessageContent content,
                        long fingerprint,
                        Sender from,
                        boolean isMe,
                        Origin origin,
                        List<LinkPreview> preview,
                        Date timestamp,
                        ContentType type,
                        boolean read,
                        Author user,
                        boolean removed,
                        boolean automated) {
        // The streak, delivery and read-mark flags are not set here, so they keep their field
        // defaults. For example, lastMessageStreak stays true and delivering stays false.
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        // Derive sendTimestamp from timestamp
        this.sendTimestamp = timestamp;
        this.type = type;
        this.read = read;
        // Substitutes the default author, so getUser and isDisplayable can read the author without
        // a null check.
        this.user = user == null ? Author.createDefault() : user;
        this.removed = removed;
        this.automated = automated;
    }

    /**
     * Private constructor of a client-side chat message for the given session
     */
    private ChatMessage(SessionJoinedEvent session,
                        Origin origin,
                        MessageContent content,
                        boolean accountable,
                        Operator operator) {
        // Builds an outgoing message. If accountable is true, the sender is OPERATOR with isMe
        // false, and the author is the given operator or the default author. If accountable is
        // false, the sender is USER with isMe true, and the author comes from the session. The
        // message starts unread, with delivering set to true and deliveryFailed set to false.
        this.origin = origin;

        this.content = content;
        // The lookup uses the exact content class, so an unmapped subclass leaves type null.
        this.type = ContentType.CLASS_TO_TYPE.get(content.getClass());

        this.timestamp = new Date();
        this.sendTimestamp = this.timestamp;
        // Generated from the creation time, so it must follow the timestamp assignment above.
        this.fingerprint = AppNameProvider.generateFingerprint(this.timestamp);
        this.from = accountable ? Sender.OPERATOR : Sender.USER;
        this.isMe = !accountable;
        this.preview = null;
        this.read = false;
        this.delivering = true;
        this.deliveryFailed = false;
        this.user = accountable
                ? (operator != null ? Author.fromOperator(operator) : Author.createDefault())
                : new Author(session.getSessionId(), session.getUserNickname(), session.getUserAvatar());
    }

    /**
     * Replaces default serialization with the Gson JSON form. writeUTF throws
     * UTFDataFormatException if that text exceeds 65535 bytes of modified UTF-8.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        String json = GsonProvider.get().toJson(this);
        out.writeUTF(json);
    }

    /**
     * readObject cannot replace this, so Gson parses into a temporary instance and each field is
     * copied over by hand. A new field must be added here, or it is lost on deserialization. A
     * missing origin becomes CHAT.
     */
    private void readObject(ObjectInputStream in) throws IOException, JsonParseException, ClassNotFoundException {
        ChatMessage message = GsonProvider.get().fromJson(in.readUTF(), ChatMessage.class);
        this.content = message.content;
        this.fingerprint = message.fingerprint;
        this.from = message.from;
        this.isMe = message.isMe;
        this.origin = ((message.origin != null) ? message.origin : new Origin(Origin.Kind.CHAT));
        this.preview = message.preview;
        this.timestamp = message.timestamp;
        this.type = message.type;
        this.read = message.read;
        this.user = message.user;
        this.removed = message.removed;
        this.automated = message.automated;
        this.sendTimestamp = message.sendTimestamp;
        this.delivering = message.delivering;
        this.deliveryFailed = message.deliveryFailed;
        this.firstMessageStreak = message.firstMessageStreak;
        this.lastMessageStreak = message.lastMessageStreak;
        this.displayReadMark = message.displayReadMark;
    }

    /**
     * Replace the content of this message, handing the previous content to the new one.
     *
     * @param newContent New {@link MessageContent} block
     */
    public void updateContent(MessageContent newContent) {
        // newContent must be non-null. It merges the previous content through updateFrom before
        // the origin is switched to UPDATE.
        MessageContent previousContent = this.content;

        this.content = newContent;
        this.content.updateFrom(previousContent);

        // Set an update origin
        this.origin = new Origin(Origin.Kind.UPDATE);
    }

    public boolean shouldNotify() {
        // A message notifies only if AppNameProvider does not exclude it, it is displayable and it
        // is unread, so the local factory messages, which are created read, never do.
        return !AppNameProvider.isExcluded(this) && isDisplayable() && !read;
    }

    public Message toMessage() {
        CrispCache cache = CrispCache.getInstance();
        SettingsEvent settings = cache.getSettings();
        SessionJoinedEvent session = cache.getSession();

        // The conversions run before the null checks below, so this.from, this.content and
        // this.user must be non-null at this point.
        Message.From from = this.from.toExternal();
        Message.Origin origin = Message.Origin.fromString(getOrigin().getValue());
        Content content = this.content.toContent();
        User user = this.user.toUser();

        List preview = null;
        if (this.preview != null) {
            preview = LinkPreview.toPreviews(this.preview);
        }

        // Ensure message is not malformed
        if (settings == null
                || session == null
                || from == null
                || content == null
                || user == null) {
            return null;
        }

        try {
            return new Message.Builder(
                    settings.getWebsiteId(),
                    session.getSessionId(),
                    this.fingerprint,
                    from,
                    origin,
                    content,
                    this.timestamp.getTime(),
                    user
            )
                    .setRead(this.read)
                    .setPreview(preview)
                    .build();
        } catch (IllegalArgumentException ex) {
            // A builder rejection is logged and reported as null, the same as the other failure
            // paths.
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    /**
     * Carries only the transient display and delivery state, plus a content merge, over from
     * another message, and leaves the persisted fields untouched. A null argument does nothing,
     * and this.content must be non-null.
     */
    public void copyStateFrom(ChatMessage other) {
        if (other != null) {
            this.sendTimestamp = other.sendTimestamp;
            this.delivering = other.delivering;
            this.deliveryFailed = other.deliveryFailed;
            this.firstMessageStreak = other.firstMessageStreak;
            this.lastMessageStreak = other.lastMessageStreak;
            this.displayReadMark = other.displayReadMark;
            this.content.updateFrom(other.content);
        }
    }

    public boolean matchesFingerprint(long other) {
        return other == fingerprint;
    }

    public void setRead(boolean value) {
        this.read = value;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }

    public void setSendTimestamp(Date value) {
        this.sendTimestamp = value;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public void setFirstMessageStreak(boolean value) {
        this.firstMessageStreak = value;
    }

    public void setLastMessageStreak(boolean value) {
        this.lastMessageStreak = value;
    }

    public boolean getIsMe()
    {
        return isMe;
    }

    public MessageContent getContent() {
        return content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    public Sender getFrom() {
        return from;
    }

    public ContentType getType() {
        return type;
    }

    public Author getUser() {
        return user;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public Date getSendTimestamp() {
        return sendTimestamp;
    }

    public boolean getDelivering() {
        return delivering;
    }

    public boolean getDeliveryFailed() {
        return deliveryFailed;
    }

    public boolean getFirstMessageStreak() {
        return firstMessageStreak;
    }

    public boolean getLastMessageStreak() {
        return lastMessageStreak;
    }

    public boolean getRead()
    {
        return read;
    }

    public boolean getDisplayReadMark() {
        return displayReadMark;
    }

    public boolean getAutomated() {
        return automated;
    }

    /**
     * Check if this message is from client
     *
     * @return True if message is from client
     */
    public boolean isFromClient() {
        // True for a message built with accountable false, which has both isMe true and sender
        // USER.
        return isMe || from == Sender.USER;
    }

    /**
     * Check if this message should be displayed
     *
     * @return True if message should be displayed
     */
    public boolean isDisplayable() {
        // Hides a message that is both isMe and not from OPERATOR, and one whose author has no
        // user id unless it is a WEBSITE author. For example, a message built with accountable
        // false is isMe with sender USER, so it is not displayable.
        return (!isMe || from == Sender.OPERATOR)
                && (user.getUserId() != null || Author.Type.WEBSITE.equals(user.getType()));
    }

    /**
     * Check if this message is an image file (the files the gallery shows)
     *
     * @return True if message is an image file
     */
    public boolean isImageFile() {
        // The cast relies on FILE always pairing with FileMessageContent, per CLASS_TO_TYPE.
        return type == ContentType.FILE && content != null && ((FileMessageContent) content).isImage();
    }

    /**
     * @param o The object to compare to
     * @return True if this message represents the same object as the given one
     */
    @Override
    public boolean equals(Object o) {
        // Equal when it is the same reference or has the same fingerprint. For example, two
        // separately created greeting messages both use -10001 and are equal.
        return super.equals(o)
                || (o instanceof ChatMessage
                && (((ChatMessage) o).getFingerprint() == fingerprint));
    }

    /**
     * Returns a new list in the original order without null entries. The input list itself must be
     * non-null.
     */
    public static List<ChatMessage> filterNonNull(List<ChatMessage> input)
    {
        List<ChatMessage> filteredList = new ArrayList<>(input.size());
        for(ChatMessage next : input) {
            if (next != null) {
                filteredList.add(next);
            }
        }
        return filteredList;
    }

    public LinkPreview getFirstPreview() {
        // Both a null and an empty preview list give null.
        if (preview == null || preview.isEmpty()) {
            return null;
        }

        return preview.get(0);
    }

    public List<LinkPreview> getPreview() {
        return preview;
    }

    public Origin getOrigin() {
        // Never returns null: a missing origin, for example after Gson parsing, is read as CHAT
        // without being stored.
        return origin != null ? origin : new Origin(Origin.Kind.CHAT);
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    public enum ContentType {
        @SerializedName("text")
        TEXT("text"),

        @SerializedName("file")
        FILE("file"),

        @SerializedName("animation")
        ANIMATION("animation"),

        @SerializedName("audio")
        AUDIO("audio"),

        @SerializedName("picker")
        PICKER("picker"),

        @SerializedName("field")
        FIELD("field"),

        @SerializedName("carousel")
        CAROUSEL("carousel");

        /**
         * The two maps are inverses keyed by exact class. A new content type needs an entry in
         * both maps, or lookups such as the one in createMessageFull return null.
         */
        public static final Map<Class, ContentType> CLASS_TO_TYPE;
        public static final Map<ContentType, Class> TYPE_TO_CLASS;

        static {
            CLASS_TO_TYPE = new HashMap<>();
            CLASS_TO_TYPE.put(TextMessageContent.class, TEXT);
            CLASS_TO_TYPE.put(FileMessageContent.class, FILE);
            CLASS_TO_TYPE.put(AnimationMessageContent.class, ANIMATION);
            CLASS_TO_TYPE.put(AudioMessageContent.class, AUDIO);
            CLASS_TO_TYPE.put(PickerMessageContent.class, PICKER);
            CLASS_TO_TYPE.put(FieldMessageContent.class, FIELD);
            CLASS_TO_TYPE.put(CarouselMessageContent.class, CAROUSEL);

            TYPE_TO_CLASS = new HashMap<>();
            TYPE_TO_CLASS.put(TEXT, TextMessageContent.class);
            TYPE_TO_CLASS.put(FILE, FileMessageContent.class);
            TYPE_TO_CLASS.put(ANIMATION, AnimationMessageContent.class);
            TYPE_TO_CLASS.put(AUDIO, AudioMessageContent.class);
            TYPE_TO_CLASS.put(PICKER, PickerMessageContent.class);
            TYPE_TO_CLASS.put(FIELD, FieldMessageContent.class);
            TYPE_TO_CLASS.put(CAROUSEL, CarouselMessageContent.class);
        }

        private final String key;

        ContentType(final String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    public enum Sender {
        @SerializedName("user") USER,
        @SerializedName("operator") OPERATOR;

        /**
         * The default branch is reached only by a constant with no case here. It logs an error and
         * returns null, which makes toMessage return null.
         */
        private Message.From toExternal() {
            try {
                switch (this) {
                    case USER:
                        return Message.From.USER;
                    case OPERATOR:
                        return Message.From.OPERATOR;
                    default:
                        throw new EnumConstantNotPresentException(Sender.class, this.name());
                }
            } catch (EnumConstantNotPresentException ex) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of user or operator in From. Received " + ex.constantName() + " instead.");
                return null;
            }
        }
    }

    /**
     * Pairs a Kind with its string value. For URN the value keeps the full string given, while
     * other kinds use the kind's own value.
     */
    public static final class Origin {
        public enum Kind {
            @SerializedName("network") NETWORK("network"),
            @SerializedName("chat") CHAT("chat"),
            @SerializedName("diff") DIFF("diff"),
            @SerializedName("email") EMAIL("email"),
            @SerializedName("history") HISTORY("history"),
            @SerializedName("local") LOCAL("local"),
            @SerializedName("update") UPDATE("update"),
            @SerializedName("urn") URN("urn");

            private final String value;

            Kind(final String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        private Kind type;
        private final String value;

        public Origin(Kind type) {
            // A URN origin needs its full string, which a bare kind lacks, so it falls back to
            // CHAT with a warning.
            if (type == Kind.URN) {
                // URN is not accepted here, default to chat
                this.type = Kind.CHAT;
                this.value = this.type.value;
                Crisp.log(Logger.Level.WARN, "Crisp",
                        "Expected one of chat or email origin, received " + type + " instead, defaulting to " + this.type);
                return;
            }
            this.type = type;
            this.value = type.value;
        }

        public Origin(String value) {
            // Parses by exact match. "history" gives HISTORY with value "history". "urn:abc" gives
            // URN and keeps "urn:abc". A bare "urn" matches nothing and falls back to CHAT with a
            // warning. value must be non-null.
            if (!value.startsWith("urn:")) {
                for (Origin.Kind t : Kind.values()) {
                    if (t != Origin.Kind.URN && value.equals(t.value)) {
                        type = t;
                        break;
                    }
                }
            } else {
                type = Kind.URN;
            }

            if (type == null) {
                this.type = Kind.CHAT;
                this.value = this.type.value;
                Crisp.log(Logger.Level.WARN, "Crisp",
                        "Expected one of chat, email or urn:* origin, received " + value + " instead, defaulting to " + this.value);
            } else {
                this.value = value;
            }
        }

        public Kind getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
