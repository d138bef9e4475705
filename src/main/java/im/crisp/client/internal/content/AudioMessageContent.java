/*
 * Holds an audio clip's URL, type and duration as Gson-mapped fields, and rebuilds the public
 * AudioContent from them with the URL turned back into a string.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

public final class AudioMessageContent extends MessageContent {
    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final URL url;

    /**
     * The same number goes unchanged to AudioContent and out of getDurationSeconds, with no unit
     * conversion on either side.
     */
    @SerializedName("duration")
    private final int duration;

    public AudioMessageContent(URL url, String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    public URL getUrl() {
        return url;
    }

    public int getDurationSeconds() {
        return duration;
    }

    @Override
    public Content toContent() {
        return new AudioContent(url.toString(), type, duration);
    }
}
