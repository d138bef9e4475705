package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Message content for a file: its name, MIME type and URL.
 */
public final class FileContent extends Content {
    /* Implementation */

    @SerializedName("name")
    private final String name;

    /**
     * The MIME type, read from and written to the JSON key "type".
     */
    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    /**
     * The URL comes first, as in AnimationContent and AudioContent.
     */
    public FileContent(String url, String name, String type) {
        // Only stores the three values, and does not check them for null.
        this.name = name;
        this.type = type;
        this.url = url;
    }

    /* Getters */

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /* Overrides */

    @NonNull
    @Override
    public String toString() {
        // Prints as the FILE type's string form, then the three fields in quotes; a null field
        // prints as null between the quotes.
        return "[" + Message.Type.FILE + ", {name: \"" + name + "\", type: \"" + type + "\", url: \"" + url + "\"}]";
    }
}
