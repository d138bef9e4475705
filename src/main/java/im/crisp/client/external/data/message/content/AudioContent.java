/*
 * Holds an audio message as a JSON-mapped MIME type, URL and integer duration, which Gson writes
 * under "type", "url" and "duration". All three are final and set only by the constructor.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class AudioContent extends Content {
    /* Implementation */

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    @SerializedName("duration")
    private final int duration;

    /**
     * As in AnimationContent, the URL comes before the MIME type; the duration is stored as given,
     * with no range check.
     */
    public AudioContent(String url, String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    /* Getters */

    public int getDuration() {
        return duration;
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
        // The duration is printed unquoted as a number, while the type and URL are printed quoted,
        // all after the message type tag.
        return "[" + Message.Type.AUDIO + ", {type: \"" + type + "\", url: \"" + url + "\", duration: " + duration + "}]";
    }
}
