package im.crisp.client.internal.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Known extension identifiers. Each constant maps to a fixed URN string that is used both for
 * lookup and for parcelling.
 */
public enum ExtensionType implements Parcelable {
    /**
     * Widget customization
     */
    CUSTOMIZATION("urn:crisp.im:customization:0"),
    /**
     * Widget de-branding
     */
    DEBRANDING("urn:crisp.im:debranding:0");

    /**
     * The URN is the identity used by fromValue and by the parcel form. Changing it breaks
     * matching against existing values.
     */
    private final String value;

    ExtensionType(final String value) {
        this.value = value;
    }

    public static final Creator<ExtensionType> CREATOR = new Creator<ExtensionType>() {
        @Override
        public ExtensionType createFromParcel(Parcel in) {
            // The parcel holds the URN string rather than the ordinal, so reordering the constants
            // does not corrupt data that was written earlier.
            // A URN that matches no constant, or a null string, comes back as null instead of
            // throwing.
            return ExtensionType.fromValue(in.readString());
        }

        @Override
        public ExtensionType[] newArray(int size) {
            return new ExtensionType[size];
        }
    };

    /**
     * Linear scan over the constants. It returns null for a null or unknown value, because equals
     * never matches null and the loop then ends without a match.
     */
    @Nullable
    public static ExtensionType fromValue(final String value) {
        for (final ExtensionType type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public final String getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives a human-readable label. The default branch falls back to the URN for any constant
        // added later without a label.
        switch (this) {
            case CUSTOMIZATION:
                return "Customization";
            case DEBRANDING:
                return "De-branding";
            default:
                return getValue();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay symmetric with createFromParcel, which reads back exactly one string.
        dest.writeString(value);
    }
}
