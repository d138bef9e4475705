/*
 * Wraps an animation's URL and type as Gson-mapped fields, and turns them back into the public
 * AnimationContent, whose URL is passed as a string.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.URL;

public final class AnimationMessageContent extends MessageContent {
    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final URL url;

    public AnimationMessageContent(URL url, String type) {
        this.type = type;
        this.url = url;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    @Override
    public Content toContent() {
        // A missing URL yields null instead of public content, which the base class's toContent
        // contract allows.
        return url != null ? new AnimationContent(url.toString(), type) : null;
    }
}
