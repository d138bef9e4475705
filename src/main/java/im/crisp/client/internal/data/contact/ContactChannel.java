package im.crisp.client.internal.data.contact;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A way to reach the user back: the contact channels the website's settings offer and the
 * contact prompt asks for. The label names the channel's option in that prompt.
 */
public enum ContactChannel {
    /**
     * The label "Email" or "Phone" is also the contact picker's option value. Renaming it changes
     * what setChannel matches.
     */
    @SerializedName("email")
    EMAIL("Email"),
    @SerializedName("phone")
    PHONE("Phone");

    @NonNull
    private final String label;

    ContactChannel(@NonNull String label) {
        this.label = label;
    }

    @NonNull
    public String getLabel() {
        return label;
    }
}
