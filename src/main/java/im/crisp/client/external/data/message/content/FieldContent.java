/*
 * Models a form field message: an id, label text, explanation, optional value and required flag,
 * which Gson maps under the annotated keys. Values are collected by a Builder and copied once into
 * the private constructor. The value is the only field that can change after construction, through
 * setValue.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

public final class FieldContent extends Content {
    /* Internal classes */

    public static final class Builder {
        /* Implementation */

        private final String id;
        /**
         * Id, text and explanation are required up front; value stays null and required stays
         * false unless their setters run before build().
         */
        private final String text;
        private final String explain;
        private String value;
        private boolean required;

        public Builder(String id, String text, String explain) {
            this.id = id;
            this.text = text;
            this.explain = explain;
        }

        /**
         * Copies the builder's state at the time of the call, so setters used afterwards do not
         * affect a FieldContent that was already built.
         */
        public FieldContent build() {
            return new FieldContent(this);
        }

        /* Setters */

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }
    }

    /* Implementation */

    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("explain")
    private final String explain;

    /**
     * Not final, so the value can be filled in after the field is built, while every other
     * property stays fixed.
     */
    @SerializedName("value")
    private String value;

    @SerializedName("required")
    private final boolean required;

    private FieldContent(Builder builder) {
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;
    }

    /* Getters */

    public String getExplain() {
        return explain;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    /* Setters */

    public void setValue(String value) {
        // Replaces the value in place with no check, so null is accepted and later makes toString
        // leave the value entry out.
        this.value = value;
    }

    /* Overrides */

    @NonNull
    @Override
    public String toString() {
        // The value fragment starts with the quote that closes explain, and the required fragment
        // supplies the closing quote of whichever came last; for example value "x" prints explain:
        // "e", value: "x", required: false, and a null value prints explain: "e", required: false.
        return "[" +
                Message.Type.FIELD +
                ", {id: \"" +
                id +
                "\", text: \"" +
                text +
                "\", explain: \"" +
                explain +
                (value != null ? "\", value: \"" + value : "") +
                "\", required: " +
                required +
                "}]";
    }
}
