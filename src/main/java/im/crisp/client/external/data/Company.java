package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Company information for the current user
 */
public final class Company {
    @SerializedName("name")
    public String name;
    /**
     * Gson writes this URL as its string form.
     */
    @SerializedName("url")
    public URL url;
    @SerializedName("description")
    public String description;
    @SerializedName("employment")
    public Employment employment;
    @SerializedName("geolocation")
    public Geolocation geolocation;

    /**
     * @param name        Company name
     * @param url         Company website address
     * @param description Company description
     * @param employment  Company employment information
     * @param geolocation Company geolocation information
     */
    public Company(String name, URL url, String description, Employment employment, Geolocation geolocation) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.employment = employment;
        this.geolocation = geolocation;
    }
}
