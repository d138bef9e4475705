package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the message list, in the device's time zone and locale.
 */
public final class DateUtils {

    public static boolean isSameDay(@NonNull Date first, @NonNull Date second) {
        // Calendar.getInstance uses the default time zone, so one pair of instants can be the same
        // day on one device and not on another.
        final Calendar firstDay = Calendar.getInstance();
        firstDay.setTime(first);
        final Calendar secondDay = Calendar.getInstance();
        secondDay.setTime(second);
        // Year and day of year are compared together, because day of year alone would match the
        // same date in another year.
        return firstDay.get(Calendar.YEAR) == secondDay.get(Calendar.YEAR)
                && firstDay.get(Calendar.DAY_OF_YEAR) == secondDay.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return The day of the date, e.g. "Dec 13, 2026"
     */
    @NonNull
    public static String formatDate(@NonNull Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
