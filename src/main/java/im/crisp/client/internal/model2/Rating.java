/*
 * Gson-serialized rating pairing a star count with a comment under the "stars" and "comment" keys.
 */
package im.crisp.client.internal.model2;

import com.google.gson.annotations.SerializedName;

final public class Rating {
    @SerializedName("stars")
    private int stars;

    @SerializedName("comment")
    private String comment;

    public Rating(int stars, String comment) {
        this.stars = stars;
        this.comment = comment;
    }
}
