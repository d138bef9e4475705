/*
 * Chat start-up failure that always carries the same fixed message plus a Runnable that whoever
 * handles the error can run to retry.
 */
package im.crisp.client.internal.error;

public final class InitializationError extends CrispError {
    private static final String ERROR_MESSAGE = "Error starting chat";

    private final Runnable retryAction;

    public InitializationError(Runnable retryAction) {
        super(ERROR_MESSAGE);
        this.retryAction = retryAction;
    }

    public InitializationError(Throwable cause, Runnable retryAction) {
        super(ERROR_MESSAGE, cause);
        this.retryAction = retryAction;
    }

    /**
     * Returns the Runnable exactly as passed in; the constructors do not check it for null.
     */
    public final Runnable getRetryAction() {
        return retryAction;
    }

    @Override
    public String getLocalizedMessage() {
        return "(Initialization Error) " + super.getMessage();
    }
}
