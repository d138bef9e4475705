/*
 * Gson model holding one country string read from the "country" key.
 */
package im.crisp.client.internal.model2;

import com.google.gson.annotations.SerializedName;

public final class CountryInfo {
    @SerializedName("country")
    private String country;
}
