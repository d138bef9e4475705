package im.crisp.client.internal.util;

import android.util.Log;

import im.crisp.client.external.Logger;

/**
 * The logger used until the host app adds its own: writes to the Android log. The SDK's level
 * values are the Android log priorities.
 */
public final class DefaultLogger implements Logger {

    @Override
    public void log(Level level, String tag, String message) {
        // The level's value is passed straight through as the Android log priority.
        Log.println(level.getLevel(), tag, message);
    }

    @Override
    public void log(String tag, Throwable throwable) {
        // A throwable without a message logs as "null", still with its stack trace.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
