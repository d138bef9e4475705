package im.crisp.client.internal.util;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Hands the java.util.logging records of socket.io and engine.io (loggers under "io.socket") to
 * the SDK's logger.
 */
public final class SocketLogger extends Handler {
    /**
     * Held here because LogManager keeps loggers only weakly, which would drop the handler.
     */
    private static final java.util.logging.Logger SOCKET_LOGGER = java.util.logging.Logger.getLogger("io.socket");
    /**
     * Read and written only inside the synchronized setInstance.
     */
    private static SocketLogger instance;

    public static synchronized void setInstance(SocketLogger logger) {
        // The previous handler is removed first, so records are not published twice.
        if (instance != null) {
            SOCKET_LOGGER.removeHandler(instance);
        }
        instance = logger;
        SOCKET_LOGGER.addHandler(logger);
    }

    @Override
    public void publish(LogRecord record) {
        Logger.Level level = Logger.Level.fromJavaLevel(record.getLevel());
        // Records whose level maps to no SDK level are dropped.
        if (level != null) {
            Crisp.log(level, "SocketIO", record.getMessage());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
