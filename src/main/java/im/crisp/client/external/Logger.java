package im.crisp.client.external;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * SDK Logger
 */
public interface Logger {
    /**
     * Numeric values run from ASSERT 7 down to VERBOSE 2, so a higher number means a more severe
     * message.
     */
    enum Level {
        ASSERT(7), ERROR(6), WARN(5), INFO(4), DEBUG(3), VERBOSE(2);

        private final int level;

        Level(final int level) {
            this.level = level;
        }

        /**
         * @param level Java Logging Framework level
         * @return Logger level according to the specified Java Logging Framework level
         */
        public static Level fromJavaLevel(java.util.logging.Level level) {
            // A null level throws here, since there is no guard before intValue().
            int l = level.intValue();
            if (l == java.util.logging.Level.OFF.intValue()) {
                // OFF maps to null, so callers must treat a null result as logging disabled.
                return null;
            } else if (l >= java.util.logging.Level.SEVERE.intValue()) {
                return Level.ERROR;
            } else if (l >= java.util.logging.Level.WARNING.intValue()) {
                return Level.WARN;
            } else if (l >= java.util.logging.Level.INFO.intValue()) {
                return Level.INFO;
            } else if (l > java.util.logging.Level.ALL.intValue()) {
                return Level.DEBUG;
            } else {
                return Level.VERBOSE;
            }
        }

        /**
         * @return Level as an integer
         */
        public final int getLevel() {
            return this.level;
        }

        /**
         * Check if the specified instance's level is at least as high as this instance's level
         *
         * @return Whether the specified instance's level is at least as high as this instance's level
         */
        public final boolean isAtLeast(Level level) {
            // Lower numbers are more verbose, so DEBUG(3).isAtLeast(ERROR) is true and
            // ERROR(6).isAtLeast(DEBUG) is false.
            return getLevel() <= level.getLevel();
        }

        /**
         * @return HttpLoggingInterceptor level according to this instance's level
         */
        public final HttpLoggingInterceptor.Level toHttpLevel() {
            // Only INFO and below produce HTTP output; WARN, ERROR and ASSERT turn body logging
            // off.
            switch (this) {
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;

                case DEBUG:
                case VERBOSE:
                    return HttpLoggingInterceptor.Level.BODY;

                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }

        /**
         * @return Java Logging Framework level according to this instance's level
         */
        public final java.util.logging.Level toJavaLevel() {
            // ASSERT has no Java counterpart and shares SEVERE with ERROR, so fromJavaLevel never
            // returns ASSERT.
            switch (this) {
                case ERROR:
                case ASSERT:
                    return java.util.logging.Level.SEVERE;

                case VERBOSE:
                    return java.util.logging.Level.ALL;

                case DEBUG:
                    return java.util.logging.Level.FINEST;

                case INFO:
                    return java.util.logging.Level.INFO;

                case WARN:
                default:
                    return java.util.logging.Level.WARNING;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case DEBUG:
                    return "DEBUG";

                case INFO:
                    return "INFO";

                case ERROR:
                    return "ERROR";

                case ASSERT:
                    return "ASSERT";

                case VERBOSE:
                    return "VERBOSE";

                case WARN:
                default:
                    return "WARN";
            }
        }
    }

    /**
     * @param tag     The tag of the log
     * @param message The message to log
     */
    void log(Level level, String tag, String message);

    /**
     * @param tag The tag of the log
     */
    void log(String tag, Throwable throwable);
}
