package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The upload slot granted for a BucketUrlUploadGenerateEvent, whose id comes back as the key: the
 * file is PUT to the signed URL and is then served at the resource URL.
 */
public final class BucketUploadInfo extends ErrorModel {
    /**
     * Equals the id of the BucketUrlUploadGenerateEvent that this slot answers.
     */
    @SerializedName("key")
    private String key;
    /**
     * The largest accepted size, in bytes.
     */
    @SerializedName("limit")
    private int limit;
    @SerializedName("resource")
    private URL resource;
    @SerializedName("signed")
    private URL signed;
    @SerializedName("supported")
    private boolean supported;

    /**
     * Gson builds the object through this constructor, so eventName is set before the fields are
     * filled.
     */
    public BucketUploadInfo() {
        eventName = "bucket:url:upload:generated";
    }

    public String getKey() {
        return key;
    }

    public int getLimit() {
        return limit;
    }

    public URL getResource() {
        return resource;
    }

    public URL getSigned() {
        return signed;
    }

    public boolean isSupported() {
        return supported;
    }
}
