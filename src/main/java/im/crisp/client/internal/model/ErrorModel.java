/*
 * Abstract Gson-mapped model that carries the "error" field for its subclasses.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

public abstract class ErrorModel extends JsonModel {
    @SerializedName("error") protected String error;

    public String getError() {
        return error;
    }

}
