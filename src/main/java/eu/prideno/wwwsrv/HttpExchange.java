/*
 * Adds the response side to the request details of HttpExchangeBasis: body streams, response
 * headers and status. It sends a plain string, a named resource or a sized stream, and keeps a
 * name-keyed store of view objects.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public interface HttpExchange extends HttpExchangeBasis {
    void close();

    String getDocument();

    String getPeerInfo();

    Path getHttpContext();

    InputStream getRequestBody();

    OutputStream getResponseBody();

    Headers getResponseHeaders();

    BaseWebServer getWebServer();

    boolean isSent();

    void sendResponse(final int status, final String body) throws IOException;

    void sendResponse(final int status, final String mimeType,
                      final String resourceName, final String className) throws IOException;

    /**
     * In the stream variant, the caller supplies the size and the last-modified value.
     */
    void sendResponse(final int status, final String mimeType,
                      final String lastModified,
                      final long size, InputStream resourceStream,boolean cacheEnabled) throws IOException;

    void setStatus(String status);

    void setViewObject(String name, Object value);

    Object getViewObject(String name);
}
