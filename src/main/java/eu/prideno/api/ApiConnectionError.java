package eu.prideno.api;

/**
 * The API server could not be reached.
 */
public class ApiConnectionError extends ApiError {
    /**
     * Thrown by receiveFile when the connection is refused; it carries no cause.
     */
    public ApiConnectionError(ApiClient client, String address, String message) {
        super(client, address, message);
    }
}
