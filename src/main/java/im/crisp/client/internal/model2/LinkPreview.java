/*
 * Gson model of a link preview with its URL, site name, title and optional details. It converts to
 * the public Preview type, reports a preview image only when one exists, spots video links by host
 * and opens the URL through LinkOpener.
 */
package im.crisp.client.internal.model2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Preview;
import im.crisp.client.internal.scheduling.LinkOpener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final public class LinkPreview {
    @SerializedName("url")
    private URL url;

    @SerializedName("preview")
    private PreviewDetails preview;

    @SerializedName("website")
    private String website;

    @SerializedName("title")
    private String title;

    /**
     * Null input gives null, not an empty list, so callers can tell that no previews were sent;
     * order is kept.
     */
    public static List<Preview> toPreviews(@Nullable List<LinkPreview> previews) {
        if (previews == null) {
            return null;
        }
        List<Preview> result = new ArrayList<>(previews.size());
        for(LinkPreview item: previews) {
            result.add(item.toPreview());
        }
        return result;
    }

    /**
     * Matched exactly against the lowercased host, so hosts not listed, such as "m.youtube.com",
     * are not treated as video.
     */
    private static final List<String> VIDEO_HOSTS = Arrays.asList("youtube.com", "www.youtube.com", "dailymotion.com", "www.dailymotion.com");

    private Preview toPreview() {
        return new Preview(
            url.toExternalForm(),
            website,
            title,
            preview != null ? preview.toEmbeddedPreview() : null
        );
    }

    @Nullable
    public URL getImageUrl() {
        if (hasPreview()) {
            return preview.image;
        }
        return null;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    public boolean hasPreview() {
        // Details alone are not enough; an image URL must be present, so getImageUrl is null
        // whenever this is false.
        return preview != null && preview.image != null;
    }

    public boolean isVideo() {
        return VIDEO_HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT));
    }

    public void open(Context context) {
        LinkOpener.openLink(context, url.toExternalForm());
    }

    private static final class PreviewDetails {
        @SerializedName("image")
        private URL image;

        @SerializedName("excerpt")
        private String excerpt;

        @SerializedName("embed")
        private URL embed;

        private Preview.EmbeddedPreview toEmbeddedPreview() {
            // Each URL becomes its string form, and a missing one stays null for the builder.
            String image = this.image != null ? this.image.toExternalForm() : null;
            String embed = this.embed != null ? this.embed.toExternalForm() : null;

            return new Preview.EmbeddedPreview.Builder()
                    .setExcerpt(excerpt)
                    .setImage(image)
                    .setEmbed(embed)
                    .build();
        }
    }
}
