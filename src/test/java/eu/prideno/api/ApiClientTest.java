/*
 * Checks ApiClient against an in-process JDK HttpServer on a free local port. Its single handler
 * echoes the method, path, whitespace-free body and Device-Access-Token header as JSON, returns
 * fixed bytes for paths ending in /file and answers 404 for paths ending in /missing. A second
 * test uses a port nothing listens on to check connection failures.
 */
package eu.prideno.api;

import com.sun.net.httpserver.HttpServer;
import eu.prideno.wwwsrv.ReadyInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ApiClientTest {
    /**
     * Field names match the JSON keys the handler writes, so an echo maps back onto it.
     */
    static class Reply { String method; String path; String body; String token; }

    @Test
    void jsonCallUploadAndDownloadAgainstALocalServer(@TempDir File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            // Double quotes become single ones so the body fits inside a JSON string; an empty
            // Reply posted as {} comes back as "{}".
            byte[] out = path.endsWith("/file") ? "FILE-BYTES".getBytes(StandardCharsets.UTF_8)
                    : ("{\"method\":\"" + ex.getRequestMethod() + "\",\"path\":\"" + path + "\",\"body\":\""
                    + body.replaceAll("\\s", "").replace("\"", "'") + "\",\"token\":\""
                    + ex.getRequestHeaders().getFirst("Device-Access-Token") + "\"}").getBytes(StandardCharsets.UTF_8);
            // A 404 still sends the echo body with its length.
            ex.sendResponseHeaders(path.endsWith("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            // The base URL carries /api, so the call to "/echo" reaches the server as /api/echo.
            ApiClient client = new ApiClient("http://localhost:" + server.getAddress().getPort() + "/api");
            client.setCustomProperty("Device-Access-Token", "dev:tok");

            Reply post = client.processApiRequest("/echo", new Reply(), Reply.class);
            assertEquals("POST", post.method);
            assertEquals("/api/echo", post.path);
            assertEquals("{}", post.body);
            assertEquals("dev:tok", post.token);

            // A null request body gives a GET with an empty body.
            Reply get = client.processApiRequest("echo", null, Reply.class);
            assertEquals("GET", get.method);
            assertEquals("", get.body);

            File file = new File(dir, "up.bin");
            Files.writeString(file.toPath(), "payload");
            assertEquals("payload", client.uploadFile("up", file, Reply.class).body);

            try (ReadyInputStream in = client.receiveFile("file")) {
                // 10 is the byte count of FILE-BYTES, taken from the reply's length.
                assertEquals(10, in.getLength());
                assertEquals("FILE-BYTES", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            ApiResponseError notFound = assertThrows(ApiResponseError.class, () -> client.receiveFile("missing"));
            assertEquals(404, notFound.getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void nothingListeningGivesApiErrors() throws Exception {
        int port;
        // Binding and closing at once leaves a port with nothing listening.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        ApiClient client = new ApiClient("http://localhost:" + port);
        assertThrows(ApiConnectionError.class, () -> client.receiveFile("file"));
        // Only the general ApiError type is asserted for a JSON call.
        assertThrows(ApiError.class, () -> client.processApiRequest("x", null, Reply.class));
    }
}
