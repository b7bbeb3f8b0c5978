package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * One HTTP request on a socket and its response. The request line, the headers and a
 * Content-Length body are read by processRequest; the response goes out with "Connection: close",
 * and the socket is closed when the handler is done.
 */
public abstract class BaseHttpExchange implements HttpExchangeBasis {
    private final BaseWebServer webServer;
    private final Socket socket;
    private InputStream socketInput;
    private HttpInputStream requestBody;
    private String method;
    private String protocol;
    private URI requestURI;
    Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private boolean headersSent;
    /** The response body; closing it only flushes, the socket is closed after the handler. */
    protected OutputStream outputStream;
    protected boolean sent;

    public BaseHttpExchange(BaseWebServer webServer, Socket socket) {
        this.webServer = webServer;
        this.socket = socket;
    }

    public abstract void sendResponse(int code, String status, String contentType, long len, InputStream is, boolean base64) throws IOException;

    public abstract void sendResponse(int code, String status, String contentType, String body) throws IOException;

    /** Sends the body as text/plain, with the usual status text of the code. */
    public void sendResponse(int code, String body) throws IOException {
        sendResponse(code, statusText(code), "text/plain", body);
    }

    public void sendResponseHeaders(int code, long len) throws IOException {
        sendResponseHeaders(code, statusText(code), len);
    }

    /**
     * Writes the status line and the response headers.
     *
     * @param len the body length: 0 is an empty body, -1 an unknown length (the body ends when the
     *            connection closes)
     */
    public void sendResponseHeaders(int code, String status, long len) throws IOException {
        if (headersSent) throw new IOException("Response headers already sent");
        headersSent = true;
        sent = true;
        // Every response closes the connection, since each socket carries one request.
        responseHeaders.put("Connection", "close");
        // A negative length leaves Content-Length out, so the body ends when the connection
        // closes.
        if (len >= 0) responseHeaders.put("Content-Length", Long.toString(len));
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        responseHeaders.forEach((k, v) -> {
            if (v != null) sb.append(k).append(": ").append(v).append("\r\n");
        });
        sb.append("\r\n");
        // Header bytes are ISO-8859-1; characters outside it are written as "?".
        outputStream.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        outputStream.flush();
    }

    /**
     * Reads the request, routes it through the path map and the filter, lets the handler answer,
     * then closes the connection.
     */
    public void processRequest(PathMap pathMap, RequestFilter filter) throws Exception {
        try {
            socketInput = new BufferedInputStream(socket.getInputStream());
            // FilterOutputStream writes arrays one byte at a time by default; this override passes
            // them through whole.
            outputStream = new FilterOutputStream(new BufferedOutputStream(socket.getOutputStream())) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                // Closing only flushes, so a handler's try-with-resources leaves the socket open
                // for finish.
                @Override
                public void close() throws IOException {
                    flush();
                }
            };
            String requestLine = readLine();
            // An empty connection gets no reply and is just closed by finish.
            if (requestLine == null || requestLine.isBlank()) return;
            String[] parts = requestLine.split(" ");
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // Lines without a ":", or starting with one, are ignored.
                if (colon > 0) requestHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            requestBody = new HttpInputStream(socketInput);
            String contentLength = requestHeaders.get("Content-Length");
            try {
                // The length is parsed before the request line is checked, so a bad Content-Length
                // also gives 400.
                requestBody.setDataLength(contentLength == null ? 0 : Long.parseLong(contentLength.trim()));
                if (parts.length != 3) throw new URISyntaxException(requestLine, "Bad request line");
                method = parts[0];
                protocol = parts[2];
                requestURI = new URI(parts[1]);
            } catch (URISyntaxException | NumberFormatException ex) {
                sendResponse(400, "Bad request");
                return;
            }
            GenericHandler handler = pathMap.get(requestURI.getPath());
            if (handler == null) {
                sendResponse(404, "Not found");
            } else if (filter != null && !filter.accept(this)) {
                sendResponse(403, "Forbidden");
            } else {
                try {
                    handler.handle(this);
                } catch (Exception ex) {
                    // A 500 goes out only if nothing was sent yet; the exception is still passed
                    // on to the caller.
                    if (!sent) sendResponse(500, "Internal server error");
                    throw ex;
                }
            }
        } finally {
            finish();
        }
    }

    /**
     * Flushes the response and closes the connection. The unread rest of the request is read
     * first, so that closing does not reset the connection under the response.
     */
    private void finish() {
        try {
            if (outputStream != null) outputStream.flush();
            // Half-closing shows the client the end of the response while its leftover request is
            // read; TLS sockets skip it.
            if (!(socket instanceof SSLSocket)) socket.shutdownOutput();
            // Each read of the drain waits at most one second; a timeout is an IOException and
            // ends it.
            socket.setSoTimeout(1000);
            if (socketInput != null) socketInput.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ex) {
            // the peer is gone or idle: nothing more to read
        }
        try {
            socket.close();
        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    /** A header line in ISO-8859-1 without its line end, or null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte up to "\n"; at stream end a partial line is returned, and null only
        // when no byte was read.
        while ((c = socketInput.read()) != '\n') {
            if (c < 0) {
                if (line.size() == 0) return null;
                break;
            }
            line.write(c);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        // Both "\r\n" and a bare "\n" end a line.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Codes not listed get "OK" below 400 and "Error" from 400 up, so 302 gives "OK" and 503 gives
     * "Error".
     */
    static String statusText(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default: return code < 400 ? "OK" : "Error";
        }
    }

    public BaseWebServer getWebServer() { return webServer; }

    @Override
    public String getMethod() { return method; }

    @Override
    public String getProtocol() { return protocol; }

    @Override
    public URI getRequestURI() { return requestURI; }

    /** The requested path. */
    public String getDocument() { return requestURI == null ? null : requestURI.getPath(); }

    @Override
    public Headers getRequestHeaders() { return requestHeaders; }

    public Headers getResponseHeaders() { return responseHeaders; }

    @Override
    public InetSocketAddress getRemoteAddress() { return (InetSocketAddress) socket.getRemoteSocketAddress(); }

    @Override
    public InetSocketAddress getLocalAddress() { return (InetSocketAddress) socket.getLocalSocketAddress(); }

    /** The request body, limited to its Content-Length (empty without one). */
    public InputStream getRequestBody() { return requestBody; }

    public OutputStream getResponseBody() { return outputStream; }

    public boolean isSent() { return sent; }
}
