/*
 * Base Throwable for the SDK's errors, built from a message, a cause or both, whose
 * getLocalizedMessage prefixes a category tag that the subclasses shown replace with their own.
 */
package im.crisp.client.internal.error;

/**
 * Generic exception wrapper
 *
 */
public class CrispError extends Throwable {

    public static final String NO_SESSION = "no_session";
    public static final String SOCKET_DISABLED_MESSAGE = "Socket disabled";
    public static final String SETTINGS_NOT_SAVED_MESSAGE = "Settings not saved";

    public CrispError(String message) {
        super(message);
    }

    public CrispError(Throwable cause) {
        super(cause);
    }

    public CrispError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessage() {
        // With only a cause, Throwable sets the message to the cause's toString, e.g. "(Generic
        // Error) java.io.IOException: x".
        return "(Generic Error) " + getMessage();
    }
}
