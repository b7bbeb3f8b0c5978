package eu.prideno.wwwsrv;

/**
 * Ends a request with the given HTTP code and status. By default only the status is sent, with an
 * empty body; with setShowError(true) the error handler renders its page.
 */
public class ErrorResult extends Exception {
    private final int code;
    private final String status;
    private boolean showError;

    public ErrorResult(int code, String status) {
        // The status text is also the exception message, so it shows wherever the exception is
        // logged.
        super(status);
        this.code = code;
        this.status = status;
    }

    public int getCode() { return code; }

    public String getStatus() { return status; }

    public boolean isShowError() { return showError; }

    public ErrorResult setShowError(boolean showError) {
        // Returns this so it can be chained, as in new ErrorResult(404, "Not
        // Found").setShowError(true).
        this.showError = showError;
        return this;
    }
}
