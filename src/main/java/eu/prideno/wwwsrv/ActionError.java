package eu.prideno.wwwsrv;

/**
 * Wraps the exception an action handler failed with.
 */
public class ActionError extends Exception {
    public ActionError(Throwable cause) {
        // The message is taken from the cause and is null when the cause has none.
        super(cause.getMessage(), cause);
    }
}
