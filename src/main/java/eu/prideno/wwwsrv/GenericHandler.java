package eu.prideno.wwwsrv;

import java.io.IOException;

/**
 * A request handler registered under an HTTP context (a path prefix).
 */
public interface GenericHandler {

    /**
     * The path prefix to register under; the servers replace each "~/" in it with the address
     * base.
     */
    String getHttpContext();

    /** Called once when the handler is registered with a web server. */
    void setServer(BaseWebServer server);

    /** Called with the path map of the server the handler is registered in. */
    void setCompatibleContexts(PathMap handlerPathMap);

    void handle(BaseHttpExchange he) throws IOException;
}
