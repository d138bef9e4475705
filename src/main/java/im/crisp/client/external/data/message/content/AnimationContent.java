/*
 * Holds an animated image message as a JSON-mapped pair of MIME type and URL, which Gson writes
 * under the keys "type" and "url". The fields are set once in the constructor and only read
 * afterwards.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class AnimationContent extends Content {
    /* Static */

    public static AnimationContent gif(String url) {
        // Fills in the MIME type, so a caller passes only the URL; for example gif(u) equals new
        // AnimationContent(u, "image/gif").
        return new AnimationContent(url, "image/gif");
    }

    /* Implementation */

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final String url;

    /**
     * The URL comes first and the MIME type second, the reverse of the field order, so swapping
     * the two arguments compiles but stores them in the wrong fields.
     */
    public AnimationContent(String url, String type) {
        this.type = type;
        this.url = url;
    }

    /* Getters */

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
        return "[" + Message.Type.ANIMATION + ", {type: \"" + type + "\", url: \"" + url + "\"}]";
    }
}
