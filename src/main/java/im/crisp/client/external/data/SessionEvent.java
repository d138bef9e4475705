package im.crisp.client.external.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Event sent with a session: a color, a text and an open key-value data object.
 */
public final class SessionEvent {
    @SerializedName("color")
    private final Color color;
    @SerializedName("text")
    private final String text;
    @SerializedName("data")
    private final JsonObject data = new JsonObject();

    /**
     * @param text  Session event text
     * @param color Session event color
     */
    public SessionEvent(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    /**
     * Sets data to pass on the event.
     *
     * @param key   Data key
     * @param value Data value
     */
    public void setBool(String key, boolean value) {
        // Setting an existing key again replaces its earlier value.
        this.data.addProperty(key, value);
    }

    /**
     * Sets data to pass on the event
     *
     * @param key   Data key
     * @param value Data value
     */
    @SuppressWarnings("unused")
    public void setInt(String key, int value) {
        this.data.addProperty(key, value);
    }

    /**
     * Sets data to pass on the event
     *
     * @param key   Data key
     * @param value Data value
     */
    public void setString(String key, String value) {
        // A null value is stored as a JSON null under the key.
        this.data.addProperty(key, value);
    }

    @Override
    public String toString() {
        return "{" +
                "color: " +
                color + ", text: " + text +
                ", data: " + data +
                "}";
    }

    public enum Color {
        /**
         * Each constant serializes as its lowercase name.
         */
        @SerializedName("black")
        BLACK, @SerializedName("blue")
        BLUE, @SerializedName("brown")
        BROWN, @SerializedName("green")
        GREEN, @SerializedName("grey")
        GREY, @SerializedName("orange")
        ORANGE, @SerializedName("pink")
        PINK, @SerializedName("purple")
        PURPLE, @SerializedName("red")
        RED, @SerializedName("yellow")
        YELLOW
    }
}
