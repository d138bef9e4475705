package im.crisp.client.internal.data.content.pick;

import com.google.gson.annotations.SerializedName;

/**
 * The channel the contact prompt asks for; UNDECIDED while the user has not chosen one.
 */
public enum ContactMethod {
    /**
     * Makes the contact picker offer both email and phone.
     */
    @SerializedName("undecided")
    UNDECIDED,
    @SerializedName("email")
    EMAIL,
    @SerializedName("phone")
    PHONE
}
