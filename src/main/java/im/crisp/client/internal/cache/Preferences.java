/*
 * Keeps one integer notification channel version per website in a private SharedPreferences file,
 * reached through one lazily created shared instance. Each website ID is appended to a fixed
 * prefix, so every website gets its own key.
 */
package im.crisp.client.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

final public class Preferences {
    private static final String PREFERENCES_FILE = "im.crisp.client.internal.cache.Preferences";

    private static Preferences instance;

    private static final String NOTIFICATION_CHANNEL_VERSION_PREFIX = "im.crisp.client.internal.cache.Preferences.NOTIFICATION_CHANNEL_VERSION_PREFERENCE_";

    private final SharedPreferences preferences;

    private Preferences(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Only the context passed on the first call builds the instance; later calls return that same
     * instance whatever context they pass.
     */
    public static Preferences getInstance(@NonNull Context context) {
        if (Preferences.instance == null) {
            Preferences.instance = new Preferences(context);
        }
        return Preferences.instance;
    }

    /**
     * Returns 0 when no version has been stored for this website yet.
     */
    public int getNotificationChannelVersion(@NonNull String websiteId) {
        return preferences.getInt(NOTIFICATION_CHANNEL_VERSION_PREFIX + websiteId, 0);
    }

    public void setNotificationChannelVersion(@NonNull String websiteId, int version) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new version.
        preferences.edit().putInt(NOTIFICATION_CHANNEL_VERSION_PREFIX + websiteId, version).apply();
    }
}
