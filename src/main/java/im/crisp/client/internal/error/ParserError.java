/*
 * Error raised while parsing data, with a message, a cause or both.
 */
package im.crisp.client.internal.error;

/**
 * Exception that occurred while parsing
 *
 */
public final class ParserError extends CrispError {

    public static final String EMPTY_RESPONSE_MESSAGE = "Empty response";

    public ParserError(String message) {
        super(message);
    }

    public ParserError(Throwable cause) {
        super(cause);
    }

    public ParserError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessage() {
        // E.g. new ParserError(EMPTY_RESPONSE_MESSAGE) yields "(Parser Error) Empty response".
        return "(Parser Error) " + super.getMessage();
    }
}
