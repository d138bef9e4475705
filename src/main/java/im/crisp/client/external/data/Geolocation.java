package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

/**
 * Geolocation information for the current user
 */
public final class Geolocation {
    @SerializedName("city")
    public String city;
    @SerializedName("country")
    public String country;

    /**
     * @param city    Geolocation city
     * @param country Geolocation country
     */
    public Geolocation(String city, String country) {
        this.city = city;
        this.country = country;
    }
}
