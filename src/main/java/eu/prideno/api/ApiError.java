package eu.prideno.api;

import java.io.IOException;

/**
 * An API request that failed; carries the client and the address that was called.
 */
public class ApiError extends IOException {
    /**
     * Transient, so after deserialization getClient() returns null while the address survives.
     */
    private final transient ApiClient client;
    private final String address;

    public ApiError(ApiClient client, String address, String message) {
        super(message);
        this.client = client;
        this.address = address;
    }

    public ApiClient getClient() {
        return client;
    }

    public String getAddress() {
        return address;
    }
}
