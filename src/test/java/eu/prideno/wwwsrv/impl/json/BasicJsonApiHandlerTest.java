/*
 * Serves a BasicJsonApiHandler as an extra route on a JrePreparedWebServer that has no site
 * folder, then calls it over raw HTTP. One call takes no input; the other parses its JSON body
 * into Req. Replies are compared with all whitespace collapsed.
 */
package eu.prideno.wwwsrv.impl.json;

import eu.prideno.wwwsrv.impl.jre.JrePreparedWebServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BasicJsonApiHandlerTest {
    static JrePreparedWebServer web;
    static int port;

    /**
     * Filled from the JSON body by field name.
     */
    public static class Req {
        String name;
        int n;
    }

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        BasicJsonApiHandler api = new BasicJsonApiHandler();
        api.add("time", () -> Map.of("t", 42));
        // With n = 21 the reply carries twice = 42.
        api.add("echo", Req.class, r -> Map.of("name", r.name, "twice", r.n * 2));
        web = new JrePreparedWebServer((String) null);
        web.setAdditionalRoutes(ac -> ac.add(api));
        web.start(new InetSocketAddress("localhost", port));
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    static String call(String method, String path, String body) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(5000);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes());
            s.getOutputStream().write(b);
            // Collapsing whitespace keeps the checks independent of how the JSON is laid out.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
        }
    }

    @Test
    void getAndPostRunnersAnswerJson() throws Exception {
        String r = call("GET", "/time", "");
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.endsWith("{ \"t\": 42 }"), r);
        r = call("POST", "/echo", "{\"name\":\"x\",\"n\":21}");
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.contains("\"twice\": 42") && r.contains("\"name\": \"x\""), r);
    }

    @Test
    void errorsAreSentAndTheMethodIsTheFirstSegment() throws Exception {
        // An unknown method gives 404 "Method not found" in both the status line and the body.
        String r = call("GET", "/nothing", "");
        assertTrue(r.startsWith("HTTP/1.1 404 Method not found") && r.contains("\"message\": \"Method not found\""), r);
        r = call("POST", "/echo", "{bad");
        // the exception's own message stays out of the reply
        assertTrue(r.startsWith("HTTP/1.1 500") && r.endsWith("{ \"code\": 500, \"status\": \"Exception\", \"message\": \"Exception\" }"), r);
        // Only the first path segment picks the method, so /time/extra still runs time.
        assertTrue(call("GET", "/time/extra", "").contains("\"t\": 42"));
    }
}
