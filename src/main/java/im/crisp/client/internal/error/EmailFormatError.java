/*
 * Error for a rejected email format, with a message, a cause or an HTTP-style status code as its
 * text.
 */
package im.crisp.client.internal.error;

/**
 * Exception related to the email's format
 *
 */
public final class EmailFormatError extends CrispError {

    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";

    public EmailFormatError(String message) {
        super(message);
    }

    /**
     * The code becomes the message text, so 400 yields "400" and a localized message of "(Server
     * Error) 400".
     */
    public EmailFormatError(int statusCode) {
        super(String.valueOf(statusCode));
    }

    public EmailFormatError(Throwable cause) {
        super(cause);
    }

    public EmailFormatError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + super.getMessage();
    }
}
