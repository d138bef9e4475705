package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.settings.WidgetSettings;
import im.crisp.client.internal.utils.Labels;

import java.util.Locale;

/**
 * Theme colours of any website whose settings are cached, not only the configured one (e.g. for a
 * notification of another website).
 */
public final class ThemeProvider {
    /**
     * The only instance, since the constructor is private.
     */
    public static final ThemeProvider INSTANCE = new ThemeProvider();

    private ThemeProvider() {
    }

    /**
     * Built from the website's cached settings; the default colours apply when there are none.
     */
    @NonNull
    public Labels.ThemeColor getThemeColor(@NonNull Context context, @NonNull String websiteId) {
        // The settings are cached under the lower-cased website id.
        final SettingsEvent settings = CrispCache.obtain(context).loadSettingsFor(websiteId.toLowerCase(Locale.ROOT));
        // With no cached settings every colour falls back to its default resource.
        return new WebsiteThemeColor(settings != null ? settings.getWidgetSettings() : null);
    }

    /**
     * Needed because the ThemeColor constructor is protected and in another package, and
     * getThemeColor() always reads the configured website's settings instead.
     */
    private static final class WebsiteThemeColor extends Labels.ThemeColor {
        private WebsiteThemeColor(@Nullable WidgetSettings settings) {
            super(settings);
        }
    }
}
