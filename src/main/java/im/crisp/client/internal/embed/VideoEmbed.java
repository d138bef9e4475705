package im.crisp.client.internal.embed;

import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.VideoImage;

import java.util.regex.Pattern;

import org.commonmark.node.Link;
import org.commonmark.node.Node;

/**
 * Video embed written "$provider[video id](url)", e.g. "$youtube[dQw4w9WgXcQ](https://youtu.be/dQw4w9WgXcQ)",
 * for the video hosts LinkPreview knows (YouTube and Dailymotion).
 */
public final class VideoEmbed {
    /**
     * Anchored, because the inline parser matches from its current position: group 1 is the
     * provider, group 2 the video id and group 3 the URL the embed opens.
     */
    public static final Pattern VIDEO_LINK_PATTERN = Pattern.compile("^\\$(youtube|dailymotion)\\[([\\w-]+)\\]\\(([^\\s)]+)\\)");

    /**
     * Provider, video id and target URL, as captured by groups 1 to 3 of the pattern.
     */
    @NonNull private final String provider;
    @NonNull private final String source;
    @NonNull private final String fromUrl;

    public VideoEmbed(@NonNull String provider, @NonNull String source, @NonNull String fromUrl) {
        this.provider = provider;
        this.source = source;
        this.fromUrl = fromUrl;
    }

    /**
     * A link to the video around its thumbnail, which is drawn with a play button.
     */
    @NonNull
    public static Node toNode(@NonNull VideoEmbed videoEmbed) {
        final Link link = new Link(videoEmbed.fromUrl, null);
        // The video id only holds word characters and dashes, so it goes into the thumbnail URL
        // unescaped.
        link.appendChild(new VideoImage(videoEmbed.getThumbnailUrl(), videoEmbed.provider, true));
        return link;
    }

    @NonNull
    private String getThumbnailUrl() {
        // The pattern only accepts youtube or dailymotion, so every other provider here means
        // Dailymotion.
        return "youtube".equals(provider)
                ? "https://img.youtube.com/vi/" + source + "/hqdefault.jpg"
                : "https://www.dailymotion.com/thumbnail/video/" + source;
    }
}
