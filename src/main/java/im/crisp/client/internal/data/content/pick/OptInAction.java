package im.crisp.client.internal.data.content.pick;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * State of the opt-in prompt: POSSIBLE while it may be shown, ALREADY_PLAYED_OR_DECLINED once
 * the user has answered it.
 */
public enum OptInAction {
    @SerializedName("possible")
    POSSIBLE,
    @SerializedName("already_played_or_declined")
    ALREADY_PLAYED_OR_DECLINED;

    /**
     * @return The value of the picker option standing for this action
     */
    @NonNull
    public static String getPickValue(@NonNull OptInAction action) {
        return action.name().toLowerCase(Locale.ROOT);
    }
}
