/*
 * Error for a bad server response, built from a message, a cause or a status code.
 */
package im.crisp.client.internal.error;

/**
 * Exception related to server's response
 *
 */
public final class ServerError extends CrispError {

    public static final String INVALID_SESSION = "invalid_session";
    public static final String DECODING_IMAGE = "decoding_image";

    public ServerError(String message) {
        super(message);
    }

    /**
     * The status code is stored as text, so 500 yields a localized message of "(Server Error)
     * 500".
     */
    public ServerError(int statusCode) {
        super(String.valueOf(statusCode));
    }

    public ServerError(Throwable cause) {
        super(cause);
    }

    public ServerError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + super.getMessage();
    }
}
