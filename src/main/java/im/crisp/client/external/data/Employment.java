package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

/**
 * Employment information for the current user
 */
public final class Employment {
    @SerializedName("title")
    public String title;
    @SerializedName("role")
    public String role;

    /**
     * @param title Employment title
     * @param role  Employment role
     */
    public Employment(String title, String role) {
        this.title = title;
        this.role = role;
    }
}
