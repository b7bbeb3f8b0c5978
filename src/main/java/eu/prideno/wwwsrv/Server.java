package eu.prideno.wwwsrv;

import java.io.IOException;

/**
 * A listening HTTP or HTTPS server that dispatches requests to handlers by context.
 */
public interface Server extends AutoCloseable {

    void createContext(String httpContext, GenericHandler handler);

    void start();

    /**
     * stop() throws only IOException, while close() may throw any Exception.
     */
    void stop() throws IOException;

    @Override
    void close() throws Exception;
}
