/*
 * Exception for a request that reached the server but got an unwanted HTTP status; it keeps that
 * status and its reason phrase beside the client and address that ApiError holds.
 */
package eu.prideno.api;

/**
 * The API server answered with an HTTP status other than 200.
 */
public class ApiResponseError extends ApiError {
    private final int responseCode;
    private final String responseMessage;

    /**
     * The status code and reason phrase come first; the last three arguments go unchanged to
     * ApiError.
     */
    public ApiResponseError(int responseCode, String responseMessage, ApiClient client, String address, String message) {
        super(client, address, message);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
