package im.crisp.client.internal.scheduling;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ImageUrls {

    /**
     * Base host for every URL built in this class.
     */
    private static final String BASE_URL = "https://media-cdn.example";

    public enum AvatarSource {
        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        private final String value;

        AvatarSource(String value) {
            this.value = value;
        }

        /**
         * The lowercase path segment used in the avatar URL.
         */
        private String getValue() {
            return value;
        }
    }

    private static final int DEFAULT_AVATAR_SIZE = 200;

    private static final String ENCODING = StandardCharsets.UTF_8.name();

    private static final String UNKNOWN_NAME = "unknown";

    /**
     * Returns the avatar URL for an operator or visitor, in default size.
     * <p>
     * Wraps {@link #getAvatarUrl(AvatarSource, String, String, int)} using {@link #DEFAULT_AVATAR_SIZE}.
     *
     * @param source User type ({@link AvatarSource#OPERATOR} or {@link AvatarSource#VISITOR})
     * @param userId Operator/visitor user ID
     * @param userName Operator/visitor name (optional)
     * @return URL as a {@link String}
     */
    public static String getAvatarUrl(AvatarSource source, String userId, String userName) {
        return getAvatarUrl(source, userId, userName, DEFAULT_AVATAR_SIZE);
    }

    /**
     * Returns the avatar URL for an operator or visitor, by specified size.
     *
     * @param source User type ({@link AvatarSource#OPERATOR} or {@link AvatarSource#VISITOR})
     * @param userId Operator user ID
     * @param userName Operator name (optional)
     * @param size Avatar render size
     * @return URL as a {@link String}
     */
    public static String getAvatarUrl(AvatarSource source, String userId, String userName, int size) {
        String safeUserName = UNKNOWN_NAME;

        if (userName != null) {
            try {
                // The name is URL-encoded, so spaces become "+".
                safeUserName = URLEncoder.encode(userName, ENCODING);
            } catch (UnsupportedEncodingException e) {
                safeUserName = UNKNOWN_NAME;  /** fallback if encoding fails. */
            }
        }

        // The userId is inserted without encoding, and a null id becomes the text "null". Example:
        // OPERATOR, "abc", null, 200 gives "/avatar/operator/abc/200/?avatar=unknown".
        return BASE_URL + "/avatar/" + source.getValue() + "/" + userId + "/" + size + "/?avatar=" + safeUserName;
    }

    /**
     * Returns the resized URL of an image, by specified width and height.
     * Returns the given URL unchanged if it cannot be encoded.
     *
     * @param url Image URL
     * @param width Image maximum width
     * @param height Image maximum height
     * @return URL as a {@link String}
     */
    public static String getResizedUrl(final String url, int width, int height) {
        String safeUrl;

        try {
            // The whole source URL is encoded so that its own "?" and "&" do not mix into the
            // resize query.
            safeUrl = URLEncoder.encode(url, ENCODING);
        } catch (UnsupportedEncodingException ignored) {
            return url;
        }

        // Width and height are inserted as given, with no range check.
        return BASE_URL + "/process/resize/?url=" + safeUrl + "&width=" + width + "&height=" + height;
    }

    /**
     * Returns the original URL of an image.
     *
     * @param url Image URL
     * @return URL as a {@link String}
     */
    public static String getOriginalUrl(final String url) {
        try {
            // Encoded as in getResizedUrl, so the URL's own "?", "&" and "#" stay in its value.
            return BASE_URL + "/process/original/?url=" + URLEncoder.encode(url, ENCODING);
        } catch (UnsupportedEncodingException ignored) {
            return url;
        }
    }

    /**
     * Checks whether the drawable is not a GIF and is larger than 1px in both dimensions.
     * @param drawable Drawable to check.
     * @return true if the drawable is loadable.
     */
    public static boolean isLoadableDrawable(final Drawable drawable) {
        // A 1x1 or smaller drawable, or a GIF, is reported as not loadable. A null drawable
        // throws.
        return (!(drawable instanceof GifDrawable))
               && (drawable.getIntrinsicHeight() > 1)
               && (drawable.getIntrinsicWidth() > 1);
    }

    /**
     * Checks whether the bitmap is larger than 1px in both dimensions.
     * @param bmp Bitmap to check.
     */
    public static boolean isValidBitmap(final Bitmap bmp) {
        // A null bitmap throws a NullPointerException.
        return (bmp.getHeight() > 1) && (bmp.getWidth() > 1);
    }
}
