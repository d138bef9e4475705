package im.crisp.client.internal.utils;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Checks and clean-ups of the texts the user or the host app gives: emails and phones by the
 * platform patterns, URLs, message texts and the names and labels shown.
 */
public final class InputValidator {

    public static boolean isValidEmail(@Nullable String email) {
        // Null is simply invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(@Nullable String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * @return The URL, or null if the text is not one
     */
    @Nullable
    public static URL validateUrl(@Nullable String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * @return The message text without its surrounding blanks
     */
    @NonNull
    public static String normalize(@NonNull String text) {
        return text.trim();
    }

    /**
     * @return The label on one line, without surrounding blanks
     */
    @NonNull
    public static String sanitize(@Nullable String label) {
        // For example, "  Ask\n  me  " becomes "Ask me".
        return label != null ? label.replaceAll("\\s+", " ").trim() : "";
    }

    /**
     * @return The duration as minutes and seconds, e.g. "1:05"
     */
    @NonNull
    public static String formatDuration(long seconds) {
        // For example, 65 gives "1:05" and 3600 gives "60:00", with no hour field. Locale.ROOT
        // keeps ASCII digits.
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @return The operator's nickname, or the default operator name when it has none
     */
    @NonNull
    public static String resolveNickname(@NonNull Context context, @Nullable String nickname) {
        // A blank nickname counts as missing. A kept nickname is returned trimmed.
        return nickname != null && !nickname.trim().isEmpty()
                ? nickname.trim()
                : context.getString(R.string.crisp_sdk_operator_nickname);
    }
}
