/*
 * Models one chat message as an immutable value assembled by the nested Builder. The Builder's
 * constructor takes the required fields and derives the message Type from the runtime class of the
 * content, while preview and read are optional setters. Origin turns either a raw string or an
 * Origin.Type into a source for the message, falling back to chat with a warning log when the
 * input is not accepted. The Gson @SerializedName annotations give the JSON keys and enum
 * spellings used when toJSON serializes the message.
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.json.GsonProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Message {
    @SerializedName("website_id")
    private final String websiteId;
    @SerializedName("session_id")
    private final String sessionId;
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("type")
    private final Type type;
    @SerializedName("from")
    private final From from;
    @SerializedName("origin")
    private final Origin origin;
    @SerializedName("content")
    private final Content content;
    /**
     * Null unless Builder.setPreview was called; the list is stored by reference, so later changes
     * to the caller's list show through getPreview.
     */
    @SerializedName("preview")
    private final List<Preview> preview;
    /**
     * False unless Builder.setRead(true) was called before build().
     */
    @SerializedName("read")
    private final boolean read;
    @SerializedName("timestamp")
    private final long timestamp;
    @SerializedName("user")
    private final User user;

    /**
     * @param builder Message builder
     */
    private Message(Builder builder) {
        // Each build() takes a snapshot of the builder's current values, so later setter calls on
        // the builder do not alter this message; the preview list itself is shared, not copied.
        this.websiteId = builder.websiteId;
        this.sessionId = builder.sessionId;
        this.fingerprint = builder.fingerprint;
        this.type = builder.type;
        this.from = builder.from;
        this.origin = builder.origin;
        this.content = builder.content;
        this.preview = builder.preview;
        this.read = builder.read;
        this.timestamp = builder.timestamp;
        this.user = builder.user;
    }

    public Content getContent() {
        return this.content;
    }

    public long getFingerprint() {
        return this.fingerprint;
    }

    public From getFrom() {
        return this.from;
    }

    public Origin getOrigin() {
        return this.origin;
    }

    public List<Preview> getPreview() {
        return this.preview;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Type getType() {
        return this.type;
    }

    public User getUser() {
        return this.user;
    }

    public String getWebsiteId() {
        return this.websiteId;
    }

    /**
     * True only when from is USER; OPERATOR or a null from gives false.
     */
    public boolean isMe() {
        return this.from == From.USER;
    }

    public boolean isRead() {
        return this.read;
    }

    /**
     * Message JSON
     */
    public String toJSON() {
        // Serializes with the Gson instance from GsonProvider, so the output keys follow the
        // @SerializedName names on the fields.
        return GsonProvider.get().toJson(this);
    }

    public enum From {
        @SerializedName("user")
        USER, @SerializedName("operator")
        OPERATOR
    }

    public enum Type {
        @SerializedName("text")
        TEXT, @SerializedName("file")
        FILE, @SerializedName("animation")
        ANIMATION, @SerializedName("audio")
        AUDIO, @SerializedName("picker")
        PICKER, @SerializedName("field")
        FIELD, @SerializedName("carousel")
        CAROUSEL;

        /**
         * Keyed by exact content class: the HashMap lookup uses the class object itself, so a
         * subclass of TextContent, for example, finds no entry and the Builder rejects it.
         */
        private static final Map<Class<? extends Content>, Type> TO_TYPE;

        static {
            TO_TYPE = new HashMap<>();

            TO_TYPE.put(TextContent.class, Type.TEXT);
            TO_TYPE.put(FileContent.class, Type.FILE);
            TO_TYPE.put(AnimationContent.class, Type.ANIMATION);
            TO_TYPE.put(AudioContent.class, Type.AUDIO);
            TO_TYPE.put(PickerContent.class, Type.PICKER);
            TO_TYPE.put(FieldContent.class, Type.FIELD);
            TO_TYPE.put(CarouselContent.class, Type.CAROUSEL);
        }
    }

    public static final class Origin {
        private final String value;
        private Type type = null;

        private Origin(String value) {
            // A urn: prefix marks a URN origin, and the full string is kept as the value, e.g.
            // "urn:abc" gives type URN and value "urn:abc"; a null value throws
            // NullPointerException here.
            if (value.startsWith("urn:")) {
                this.type = Type.URN;
            } else {
                for (Type type : Type.values()) {
                    // URN is skipped, so the bare string "urn" without a colon matches nothing and
                    // falls to the chat default; other strings must equal a type's value exactly,
                    // e.g. "email" gives EMAIL.
                    if (type != Type.URN && value.equals(type.getValue())) {
                        this.type = type;
                        break;
                    }
                }
            }

            // Unmatched input such as "sms" becomes CHAT with value "chat" and logs a WARN through
            // Crisp.log instead of throwing.
            if (this.type == null) {
                this.type = Type.CHAT;
                this.value = this.type.value;

                Crisp.log(Logger.Level.WARN, "Crisp", "Expected one of chat, email or urn:* origin, received " + value + " instead, defaulting to " + this.value);
            } else {
                this.value = value;
            }
        }

        private Origin(Type type) {
            // A URN type is replaced by CHAT with value "chat" and a WARN log; every other type
            // keeps its own value, e.g. EMAIL gives "email", and a null type throws
            // NullPointerException when its value is read.
            if (type == Type.URN) {
                this.type = Type.CHAT;
                this.value = this.type.value;

                Crisp.log(Logger.Level.WARN, "Crisp", "Expected one of chat or email, received " + type + " instead, defaulting to " + this.type);
            } else {
                this.type = type;
                this.value = this.type.value;
            }
        }

        public static Origin fromString(String value) {
            return new Origin(value);
        }

        public static Origin fromType(Type type) {
            return new Origin(type);
        }

        public String getValue() {
            return this.value;
        }

        public enum Type {
            @SerializedName("chat")
            CHAT("chat"), @SerializedName("email")
            EMAIL("email"), @SerializedName("urn")
            URN("urn"), @SerializedName("diff")
            DIFF("diff"), @SerializedName("history")
            HISTORY("history"), @SerializedName("local")
            LOCAL("local"), @SerializedName("network")
            NETWORK("network"), @SerializedName("update")
            UPDATE("update");

            private final String value;

            Type(final String value) {
                this.value = value;
            }

            private String getValue() {
                return this.value;
            }
        }
    }

    public final static class Builder {
        private final String websiteId;
        private final String sessionId;
        private final long fingerprint;
        private final Type type;
        private final From from;
        private final Origin origin;
        private final Content content;
        private final long timestamp;
        private final User user;
        private List<Preview> preview;
        private boolean read;

        /**
         * @param websiteId   Website unique identifier
         * @param sessionId   Session unique identifier
         * @param fingerprint Message unique identifier
         * @param content     Message content
         * @param timestamp   Message creation (UNIX timestamp)
         */
        public Builder(String websiteId, String sessionId, long fingerprint, From from, Origin origin, Content content, long timestamp, User user) throws IllegalArgumentException {
            // Content must be non-null, since getClass() on null throws NullPointerException; the
            // message type always comes from TO_TYPE, never from the caller.
            final Class<? extends Content> contentClass = content.getClass();
            final Type type = Type.TO_TYPE.get(contentClass);

            // Content classes missing from TO_TYPE are rejected here, so every Builder, and so
            // every built Message, has a non-null type.
            if (type == null) {
                throw new IllegalArgumentException("Unsupported content " + contentClass.getSimpleName() + " class");
            }

            this.websiteId = websiteId;
            this.sessionId = sessionId;
            this.fingerprint = fingerprint;
            this.from = from;
            this.origin = origin;
            this.content = content;
            this.type = type;
            this.timestamp = timestamp;
            this.user = user;
        }

        /**
         * May be called repeatedly; each call makes a new Message from the builder's current
         * values.
         */
        public Message build() {
            return new Message(this);
        }

        /**
         * Sets message's preview.
         *
         * @param preview Message preview
         */
        public Builder setPreview(List<Preview> preview) {
            // Returns this so calls can be chained; without it the built message's preview stays
            // null.
            this.preview = preview;
            return this;
        }

        /**
         * Sets message as read.
         *
         * @param read Message read
         */
        public Builder setRead(boolean read) {
            this.read = read;
            return this;
        }
    }
}
