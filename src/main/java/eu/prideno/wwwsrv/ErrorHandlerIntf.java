package eu.prideno.wwwsrv;

import java.io.IOException;

/**
 * Sends the response for a request that failed.
 */
public interface ErrorHandlerIntf {

    /**
     * code and status are the HTTP status number and text to send for the failure ex.
     */
    void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException;

    void setServer(BaseWebServer server);
}
