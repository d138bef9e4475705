/*
 * createBuilder is called once for each instance, so GSON and GSON_ALT each get their own builder
 * and factory object, and serializeNulls on one leaves the other unchanged. Each adapter added
 * with registerTypeAdapter applies to its exact class only. Each one is wrapped with nullSafe, so
 * JSON null maps to Java null without reaching the conversion code. The content-field factory
 * instead applies to any class that declares a MessageContent field.
 */
package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.data.ChatMessage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * The Gson instances of the SDK: text contents as bare strings, origins as strings, dates as epoch
 * milliseconds, and a {@link MessageContent} field read as the class named by its sibling "type".
 */
public final class GsonProvider {
    /**
     * Built when the class loads; every caller of get or getGson shares this one instance.
     */
    private static final Gson GSON = createBuilder().create();
    /**
     * For logs: nulls are written too.
     */
    private static final Gson GSON_ALT = createBuilder().serializeNulls().create();

    /**
     * Returns the same instance as getGson.
     */
    public static Gson get() {
        return GSON;
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson getGsonAlt() {
        return GSON_ALT;
    }

    /**
     * Returns a new builder on each call, so adding options to one result never reaches the other
     * instance.
     */
    private static GsonBuilder createBuilder() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new ContentFieldAdapterFactory())
                .registerTypeAdapter(TextMessageContent.class, new StringAdapter<TextMessageContent>() {
                    @Override
                    String toString(TextMessageContent value) {
                        // A TextMessageContent is written as its bare text, e.g. content with text
                        // hi becomes "hi", with no surrounding object.
                        return value.getText();
                    }

                    @Override
                    TextMessageContent fromString(String value) {
                        // Reading rebuilds the wrapper from the plain string, the reverse of
                        // toString above.
                        return new TextMessageContent(value);
                    }
                }.nullSafe())
                .registerTypeAdapter(TextContent.class, new StringAdapter<TextContent>() {
                    @Override
                    String toString(TextContent value) {
                        return value.getText();
                    }

                    @Override
                    TextContent fromString(String value) {
                        return new TextContent(value);
                    }
                }.nullSafe())
                .registerTypeAdapter(ChatMessage.Origin.class, new StringAdapter<ChatMessage.Origin>() {
                    @Override
                    String toString(ChatMessage.Origin value) {
                        return value.getValue();
                    }

                    @Override
                    ChatMessage.Origin fromString(String value) {
                        return new ChatMessage.Origin(value);
                    }
                }.nullSafe())
                .registerTypeAdapter(Message.Origin.class, new StringAdapter<Message.Origin>() {
                    @Override
                    String toString(Message.Origin value) {
                        return value.getValue();
                    }

                    @Override
                    Message.Origin fromString(String value) {
                        // Unlike ChatMessage.Origin, this conversion goes through the class's own
                        // fromString factory rather than a constructor.
                        return Message.Origin.fromString(value);
                    }
                }.nullSafe())
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        // Written as a JSON number of milliseconds since the epoch, e.g. a Date
                        // one second past the epoch becomes 1000.
                        out.value(value.getTime());
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        // Reads the number back unchanged, so 1000 gives a Date one second after
                        // the epoch. A non-numeric value makes nextLong throw.
                        return new Date(in.nextLong());
                    }
                }.nullSafe());
    }

    /**
     * Base for adapters that map a type to a single JSON string. Subclasses supply only the two
     * conversions, and the nullSafe wrapping keeps null away from them.
     */
    private abstract static class StringAdapter<T> extends TypeAdapter<T> {
        abstract String toString(T value);

        abstract T fromString(String value);

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.value(toString(value));
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // nextString also accepts a number token and returns its text, so 42 reaches
            // fromString as "42".
            return fromString(in.nextString());
        }
    }

    /**
     * For any class with a {@link MessageContent} field: the field is read as the class that
     * {@link ChatMessage.ContentType#TYPE_TO_CLASS} gives for the object's "type" value. Writing
     * uses the runtime class of the content.
     */
    private static final class ContentFieldAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Gson calls create for each type it needs. Returning null for types without a
            // MessageContent field hands them to the next factory, and Gson caches the chosen
            // adapter per type, so the reflection scan is not repeated for every value.
            final Field field = findContentField(type.getRawType());
            if (field == null) {
                return null;
            }
            final SerializedName serializedName = field.getAnnotation(SerializedName.class);
            // The JSON key follows the field's SerializedName value, or else the Java field name;
            // alternate names are not consulted.
            final String key = serializedName != null ? serializedName.value() : field.getName();
            // The delegate is the adapter Gson would pick if this factory did not exist, so
            // calling it does not recurse back here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is buffered as a tree first, because the type key may come
                    // after the content in the stream.
                    final JsonElement element = elementAdapter.read(in);
                    if (!element.isJsonObject()) {
                        // JSON null, arrays and primitives skip the content handling and go
                        // straight to the delegate.
                        return delegate.fromJsonTree(element);
                    }
                    final JsonObject object = element.getAsJsonObject();
                    // The content is taken out before delegating, so the delegate never tries to
                    // build the abstract MessageContent, which has no concrete class to create.
                    final JsonElement content = object.remove(key);
                    final T value = delegate.fromJsonTree(object);
                    // The lookup runs on the same tree after removal, and only the content key was
                    // taken out, so the sibling type key is still there.
                    final Class<?> contentClass = findContentClass(object.get(ChatMessage.KEY_TYPE));
                    // If any piece is missing, the content field stays null. Examples are an
                    // unknown type value, a missing content key, or a delegate that returned null.
                    if (value != null && content != null && contentClass != null) {
                        try {
                            // Relies on the setAccessible call made in findContentField, since the
                            // field may be private.
                            field.set(value, gson.fromJson(content, contentClass));
                        } catch (IllegalAccessException e) {
                            // Wrapped because read may only throw IOException.
                            throw new IOException(e);
                        }
                    }
                    return value;
                }
            };
        }

        private static Field findContentField(Class<?> type) {
            // Walks from the class up through its superclasses, so a MessageContent field declared
            // in a parent class is found too. Subclass fields are checked first, and the first
            // match wins.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Only a field declared exactly as MessageContent matches; a field typed as
                    // one of its subclasses is ignored.
                    if (field.getType() == MessageContent.class) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
            return null;
        }

        private static Class<?> findContentClass(JsonElement type) {
            // Only a primitive type value can match. A missing key, JSON null, an object or an
            // array gives null.
            if (type != null && type.isJsonPrimitive()) {
                for (ChatMessage.ContentType contentType : ChatMessage.ContentType.values()) {
                    // Linear scan that compares each ContentType key with the type text. The first
                    // equal key decides, and TYPE_TO_CLASS may still give null for it.
                    if (contentType.getKey().equals(type.getAsString())) {
                        return ChatMessage.ContentType.TYPE_TO_CLASS.get(contentType);
                    }
                }
            }
            return null;
        }
    }
}
