package im.crisp.client.internal.utils;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;

import im.crisp.client.internal.build.BuildInfo;
import im.crisp.client.internal.data.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * What the SDK knows of the host app and device (name, file provider authority, locales, user
 * agent), and the identity and ordering rules of chat messages.
 */
public final class AppNameProvider {
    /**
     * The typing indicator sorts after every message.
     */
    public static final Date TYPING_DATE = new Date(Long.MAX_VALUE);

    /**
     * The greeting sorts before every message.
     */
    public static final Date GREETING_DATE = new Date(0L);

    private static final Random RANDOM = new Random();

    /**
     * @return A fingerprint for a message created at the given time: its milliseconds followed by
     * three random digits
     */
    public static long generateFingerprint(@NonNull Date timestamp) {
        // For example, 1700000000123 ms gives a value from 1700000000123000 to 1700000000123999.
        // Two messages in the same millisecond can still draw the same value.
        return timestamp.getTime() * 1000L + RANDOM.nextInt(1000);
    }

    /**
     * @return Whether the message is one of the SDK's own pseudo-messages (greeting, prompts,
     * typing indicator), which have negative fingerprints: never sent nor notified
     */
    public static boolean isExcluded(@NonNull ChatMessage message) {
        // Only negative values count. generateFingerprint gives non-negative values for any date
        // from 1970 on.
        return message.getFingerprint() < 0;
    }

    /**
     * @return The authority of the SDK's file provider, declared in the manifest
     */
    @NonNull
    public static String getAuthority(@NonNull Context context) {
        // Must match the authority of the provider declared in the manifest, or file URIs cannot
        // be built.
        return context.getPackageName() + ".crisp.fileprovider";
    }

    @NonNull
    public static String getAppName(@NonNull Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @param languageOnly true for language codes ("fr"), false for language tags ("fr-FR")
     * @return The device's locales, preferred first
     */
    @NonNull
    public static List<String> getLocales(boolean languageOnly) {
        final LocaleListCompat locales = LocaleListCompat.getDefault();
        final List<String> result = new ArrayList<>(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            final Locale locale = locales.get(i);
            // For example, fr-FR gives "fr" or "fr-FR". Two locales of one language give the same
            // code twice when languageOnly is true.
            result.add(languageOnly ? locale.getLanguage() : locale.toLanguageTag());
        }
        return result;
    }

    @NonNull
    public static String getUserAgent() {
        // Build.VERSION.RELEASE is the user-visible OS version string.
        return "Crisp-SDK-Android/" + BuildInfo.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
