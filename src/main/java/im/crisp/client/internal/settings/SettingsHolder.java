/*
 * Generic base for a Gson-mapped settings class, exposing the parsed "settings" JSON object as a
 * typed field.
 */
package im.crisp.client.internal.settings;

import com.google.gson.annotations.SerializedName;

abstract class SettingsHolder<T extends SettingsHolder.SettingsBase> {
    protected abstract static class SettingsBase {
    }

    @SerializedName("settings")
    protected T settings;
}
