/*
 * Settings pass through ConnectionAdapter for every Gson read and write: the reflective delegate
 * maps the annotated fields, and the same top-level JSON object is read a second time as a
 * ConnectionInfo, which is kept in the transient connection field. Writing merges the connection
 * object's keys back into the settings object. writeObject and readObject go through that same
 * Gson path, so a cached copy is rebuilt by parsing its own JSON and copying each field into this
 * instance. ContactSettings and Features are plain Gson-mapped holders whose initial values stay
 * in place when their keys are absent.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ErrorModel;
import im.crisp.client.internal.model2.ConnectionInfo;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.settings.ExtensionType;
import im.crisp.client.internal.settings.WidgetSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The website's settings, loaded over HTTP and replayed to socket listeners under the name
 * "settings". JSON shape (every key optional):
 * <pre>
 * {"website_id": "…", "website_name": "…", "website_key": "…", "email_domain": "…",
 *  "socket": true, "buster": 0, "endpoints": {"socket": {"client": "http://…/", "stream": "…"}},
 *  "customization": {"settings": {"color": {…}, "text": {…}, "position": {…}}},
 *  "contact": {"enabled": true, "channels": ["email", "phone"]},
 *  "channels": {"email": "…", "phone": "…", "helpdesk": "…", …},
 *  "features": {"attachments": true}, "extensions": ["urn:crisp.im:debranding:0"],
 *  "helpdesk_enabled": true, "opt_in_enabled": false, "compose_locked": false,
 *  "feedback_disabled": false, "feedback_dismissed": false}
 * </pre>
 * The connection keys (socket, buster, endpoints) are read at the top level into a
 * {@link ConnectionInfo}. Java serialization (the cache) goes through this JSON, and restores the
 * event name.
 */
@JsonAdapter(SettingsEvent.ConnectionAdapter.class)
public final class SettingsEvent extends ErrorModel implements Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Java deserialization does not run this class's constructor, so readObject assigns the event
     * name as well.
     */
    public static final String EVENT_NAME = "settings";

    @SerializedName("website_id")
    private String websiteId;

    @SerializedName("website_name")
    public String websiteName;

    @SerializedName("website_key")
    private String websiteKey;

    @SerializedName("email_domain")
    public String emailDomain;

    /**
     * Transient, and set only by ConnectionAdapter.read or by readObject. getSocketUrl
     * dereferences it, so an instance built without that adapter cannot answer for the socket URL.
     */
    private transient ConnectionInfo connection;

    /**
     * Null when the JSON has no customization key.
     */
    @Nullable
    @SerializedName("customization")
    private WidgetSettings widgetSettings;

    /**
     * The contact prompt's settings: whether it is asked and for which channels.
     */
    @SerializedName("contact")
    public ContactSettings contact = new ContactSettings();

    /**
     * The contact channels shown in the header.
     */
    @Nullable
    @SerializedName("channels")
    private ContactInfo contactInfo;

    @SerializedName("features")
    public Features features = new Features();

    /**
     * An absent key leaves this list empty, so hasExtension is false for every type.
     */
    @SerializedName("extensions")
    private List<String> extensions = new ArrayList<>(0);

    /**
     * These primitive flags stay false when their keys are absent.
     */
    @SerializedName("helpdesk_enabled")
    private boolean helpdeskEnabled;

    @SerializedName("opt_in_enabled")
    private boolean optInEnabled;

    @SerializedName("compose_locked")
    private boolean composeLocked;

    @SerializedName("feedback_disabled")
    private boolean feedbackDisabled;

    @SerializedName("feedback_dismissed")
    private boolean feedbackDismissed;

    /**
     * Gson's delegate builds instances through this constructor, so the event name and the field
     * defaults are in place before the JSON values are applied.
     */
    public SettingsEvent() {
        eventName = EVENT_NAME;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public String getWebsiteKey() {
        return websiteKey;
    }

    /**
     * The URL comes from the ConnectionInfo parsed out of the top-level socket, buster and
     * endpoints keys. It may be null.
     */
    @Nullable
    public URL getSocketUrl() {
        return connection.getSocketUrl();
    }

    @Nullable
    public WidgetSettings getWidgetSettings() {
        return widgetSettings;
    }

    @Nullable
    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * The match is an exact string comparison with type.getValue(). For example, a type whose
     * value is "urn:crisp.im:debranding:0" matches the list shown in the class comment.
     */
    public boolean hasExtension(@NonNull ExtensionType type) {
        return extensions.contains(type.getValue());
    }

    public boolean isHelpdeskEnabled() {
        return helpdeskEnabled;
    }

    public boolean isOptInEnabled() {
        return optInEnabled;
    }

    public boolean isComposeLocked() {
        return composeLocked;
    }

    public boolean isFeedbackDisabled() {
        return feedbackDisabled;
    }

    public boolean isFeedbackDismissed() {
        return feedbackDismissed;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(GsonProvider.get().toJson(this));
    }

    /**
     * Deserialization cannot swap in the parsed instance, so every field is copied across from it.
     * A field added to the class must also be copied here, or it is lost from the cache.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final SettingsEvent settings = GsonProvider.get().fromJson((String) in.readObject(), SettingsEvent.class);
        eventName = EVENT_NAME;
        websiteId = settings.websiteId;
        websiteName = settings.websiteName;
        websiteKey = settings.websiteKey;
        emailDomain = settings.emailDomain;
        connection = settings.connection;
        widgetSettings = settings.widgetSettings;
        contact = settings.contact;
        contactInfo = settings.contactInfo;
        features = settings.features;
        extensions = settings.extensions;
        helpdeskEnabled = settings.helpdeskEnabled;
        optInEnabled = settings.optInEnabled;
        composeLocked = settings.composeLocked;
        feedbackDisabled = settings.feedbackDisabled;
        feedbackDismissed = settings.feedbackDismissed;
    }

    /**
     * Reads and writes the connection keys at the top level of the settings object.
     */
    static final class ConnectionAdapter implements TypeAdapterFactory {
        /**
         * Gson calls this for SettingsEvent because of the class annotation. getDelegateAdapter
         * skips this factory, so the delegate is the plain reflective adapter and the call does
         * not recurse.
         */
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<ConnectionInfo> connectionAdapter = gson.getAdapter(ConnectionInfo.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // The delegate's tree holds the annotated fields, and the connection's keys
                    // are then added at the same level. JsonObject.add replaces on a clash, so a
                    // key present in both keeps the connection's value.
                    final JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                    final JsonElement connection = connectionAdapter.toJsonTree(((SettingsEvent) value).connection);
                    // Only an object tree adds keys; any other tree leaves the delegate's keys
                    // unchanged.
                    if (connection.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> entry : connection.getAsJsonObject().entrySet()) {
                            object.add(entry.getKey(), entry.getValue());
                        }
                    }
                    gson.toJson(object, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The input is parsed once into a tree so that it can be read twice: by the
                    // delegate for the fields, and by the ConnectionInfo adapter for the
                    // connection keys at the same top level.
                    final JsonElement tree = JsonParser.parseReader(in);
                    final T settings = delegate.fromJsonTree(tree);
                    ((SettingsEvent) settings).connection = connectionAdapter.fromJsonTree(tree);
                    return settings;
                }
            }.nullSafe();
        }
    }

    /**
     * When the JSON has no contact key, the outer default applies: enabled is false and the
     * channel list is empty.
     */
    public static final class ContactSettings {
        @SerializedName("enabled")
        private boolean enabled;

        @SerializedName("channels")
        private ArrayList<ContactChannel> channels = new ArrayList<>(0);

        public boolean isEnabled() {
            return enabled;
        }

        @NonNull
        public ArrayList<ContactChannel> getChannels() {
            return channels;
        }
    }

    /**
     * Only the attachments flag is mapped; it stays false unless the server sends true.
     */
    public static final class Features {
        @SerializedName("attachments")
        public boolean attachments;
    }
}
