/*
 * Describes an attached file by name, MIME type and URL, converts it to the public FileContent,
 * and lets callers test whether it is an image and open its URL outside the app.
 */
package im.crisp.client.internal.content;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.scheduling.LinkOpener;

import java.io.Serializable;
import java.net.URL;

/**
 * Serializable, as it is handed to the gallery through fragment arguments.
 */
public final class FileMessageContent extends MessageContent implements Serializable {
    /**
     * Explicit serialization version, so the class's stream form does not depend on a computed id
     * that changes with the class's members.
     */
    static final long serialVersionUID = 1L;

    @SerializedName("name")
    private final String name;

    @SerializedName("type")
    private final String type;

    @SerializedName("url")
    private final URL url;

    public FileMessageContent(String name, String type, URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isImage() {
        // Matches on the MIME prefix: "image/png" counts as an image, "application/pdf" does not,
        // and a null type never does.
        return type != null && type.startsWith("image/");
    }

    /**
     * Hands the URL to an external application (browser or viewer), which downloads it.
     */
    public void download(Context context) {
        LinkOpener.openLink(context, url.toString());
    }

    @Override
    public Content toContent() {
        // Argument order differs from the constructor: the public content takes the URL string
        // first, then name and type.
        return new FileContent(url.toString(), name, type);
    }
}
