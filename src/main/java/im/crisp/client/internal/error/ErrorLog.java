/*
 * Error for SDK misuse or setup problems, carrying a message and/or cause and reported with an
 * "(SDK Error)" prefix.
 */
package im.crisp.client.internal.error;

/**
 * SDK exception occurred
 *
 */
public final class ErrorLog extends CrispError {

    public static final String NOT_CONFIGURED_MESSAGE = "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!";
    public static final String INVALID_WEBSITE_ID = "Invalid WebsiteID";

    public ErrorLog(String message) {
        super(message);
    }

    public ErrorLog(Throwable cause) {
        super(cause);
    }

    public ErrorLog(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessage() {
        // E.g. new ErrorLog(INVALID_WEBSITE_ID) yields "(SDK Error) Invalid WebsiteID".
        return "(SDK Error) " + super.getMessage();
    }
}
