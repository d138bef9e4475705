package im.crisp.client.internal.data.content.pick;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * The user's answer to the rating prompt: DEFAULT while it is asked, then RATE, IGNORE or, once
 * the rating is sent, SUBMITTED.
 */
public enum RatingAction {
    @SerializedName("default")
    DEFAULT,
    @SerializedName("rate")
    RATE,
    @SerializedName("ignore")
    IGNORE,
    @SerializedName("submitted")
    SUBMITTED;

    /**
     * @return The value of the picker option standing for this action
     */
    @NonNull
    public static String getPickValue(@NonNull RatingAction action) {
        // Locale.ROOT matters here: under a Turkish locale, IGNORE would lower to a dotless-i form
        // that no longer matches "ignore".
        return action.name().toLowerCase(Locale.ROOT);
    }
}
