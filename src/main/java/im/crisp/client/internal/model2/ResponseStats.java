/*
 * Gson model of response statistics; only the mean, from the "mean" key, is exposed.
 */
package im.crisp.client.internal.model2;

import com.google.gson.annotations.SerializedName;

public final class ResponseStats {
    @SerializedName("count")
    private int count;
    @SerializedName("mean")
    private long mean;

    public final long getMean() {
        return mean;
    }
}
