package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Model related to service status.
 *
 * <p>
 * Describes service health status.
 *
 */
final public class ServiceStatus {
    /**
     * An unrecognised health value deserializes to null despite the NonNull getter.
     */
    @SerializedName("health")
    private HealthState health;
    @SerializedName("since")
    private Date since;

    /**
     * Gets the health status of the service
     *
     * @return Health status of the service
     */
    @NonNull
    public HealthState getHealth() {
        return health;
    }

    /**
     * Gets the timestamp of the last health state transition
     *
     * @return Timestamp of the last health state transition or <code>null</code> if not available
     *
     */
    @Nullable
    public Date getSince() {
        return since;
    }

    /**
     * Health state
     */
    public enum HealthState {
        /**
         * Serialized names map the lowercase wire values onto the enum constants.
         */
        @SerializedName("healthy")
        HEALTHY,

        @SerializedName("dead")
        DEAD
    }
}
