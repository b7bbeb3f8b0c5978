/*
 * Starts one JrePreparedWebServer on a free localhost port for the whole class, registering four
 * annotated action handlers and serving the test site's resource folder in design mode. Tests send
 * raw HTTP/1.1 text over sockets and check the status line, headers and body of the reply. The
 * tests cover request routing, HTTPS from keystore system properties, servers that end their own
 * thread pools, static files with caching and ranges, gx pages, error pages, token checks, cookie
 * sessions and the length-limited input stream.
 */
package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.impl.jre.JreDebuggableStaticFile;
import eu.prideno.wwwsrv.impl.jre.JrePreparedWebServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The web server over localhost; the site is src/test/resources/eu/prideno/wwwsrv/www/. */
class WebServerTest {
    /**
     * The site's resource path, with a leading and a trailing slash.
     */
    static final String WWW = "/eu/prideno/wwwsrv/www/";
    static final String TOKEN = "0123456789abcdef";
    static JrePreparedWebServer web;
    static int port;

    /**
     * Reads the whole request body and echoes it with the User-Agent. Without that header the
     * agent text is "null".
     */
    @Action("hello")
    public static class Hello extends BaseCodeHandler {
        protected void run() throws Exception {
            String body = new String(getExchange().getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            getExchange().sendResponse(200, "hello " + body + " from " + getRequestHeaders().getUserAgent());
        }
    }

    /**
     * The message contains markup, so the error page test can check that it comes out escaped.
     */
    @Action("boom")
    public static class Boom extends BaseCodeHandler {
        protected void run() { throw new IllegalStateException("boom <b>"); }
    }

    /**
     * Declares 10 bytes but supplies a stream of only 3. A request to this action is expected to
     * get a 500 status.
     */
    @Action("short")
    public static class Short extends BaseCodeHandler {
        protected void run() throws Exception {
            getExchange().sendResponse(200, "OK", "text/plain", 10, new ByteArrayInputStream(new byte[3]), true);
        }
    }

    /**
     * Only a request whose Access-Token header equals TOKEN reaches run.
     */
    @Action("secret")
    public static class Secret extends TokenAuthenticatedAPI {
        protected boolean isEnabled() { return true; }
        protected String getToken() { return TOKEN; }
        protected void run() throws Exception { getExchange().sendResponse(200, "secret ok"); }
    }

    public static class MySession extends BaseSession {}

    /**
     * Binds port 0 to let the system pick a free port, closes it and returns the number, which a
     * server then binds.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Sends the raw request and reads the whole response (the server closes the connection). */
    static String http(Socket s, String request) throws Exception {
        // Five seconds of silence fail the read instead of hanging. The reply is read until the
        // server closes the connection.
        try (s) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path, String... headers) throws Exception {
        // The last CRLF ends the header block, so each extra header must carry its own CRLF.
        return http(new Socket("localhost", port), "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers) + "\r\n");
    }

    static JrePreparedWebServer newServer() {
        return new JrePreparedWebServer(WWW) {
            {
                // The instance initializer turns on design mode. The gx page test relies on this
                // for its "values: 0" line.
                designMode = true;
            }

            @Override
            protected void listClasses(HandlerClassRepository classes) {
                classes.add(Hello.class);
                classes.add(Boom.class);
                classes.add(Short.class);
                classes.add(Secret.class);
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        web = newServer();
        web.start(new InetSocketAddress("localhost", port));
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    @Test
    void httpRequestIsReadRoutedAndAnswered() throws Exception {
        // Content-Length is 5, so only "world" is body and EXTRA is ignored. "hello world from
        // junit" is 22 bytes, which matches the expected length.
        String r = http(new Socket("localhost", port), "POST /action/hello HTTP/1.1\r\nHost: localhost\r\nUser-Agent: junit\r\n"
                + "Content-Length: 5\r\n\r\nworldEXTRA");
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
        assertTrue(r.contains("\r\nContent-Length: 22\r\n"), r);
        assertTrue(r.endsWith("\r\n\r\nhello world from junit"), r);
        assertTrue(get("/action/hello").endsWith("hello  from null"));
    }

    @Test
    void httpsServesWithTheKeystoreOfTheProperties(@TempDir Path dir) throws Exception {
        String ks = dir.resolve("ks.p12").toString();
        // keytool writes a self-signed RSA key into a PKCS12 file, valid for two days. The two
        // system properties that follow point the server at it, and they stay set for the rest of
        // the JVM.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "www",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks,
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", ks);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        int sport = freePort();
        JrePreparedWebServer secure = newServer();
        secure.startSecure(new InetSocketAddress("localhost", sport), null);
        try {
            SSLContext client = SSLContext.getInstance("TLS");
            // This trust manager accepts any certificate, so the client can connect to the
            // self-signed server.
            client.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            String r = http(client.getSocketFactory().createSocket("localhost", sport), "GET /index.gx?name=tls HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.contains("<h1>Hello tls</h1>"), r);
            int oport = freePort();
            // The HTTPS server is built on the running secure server, with no pool given, so it
            // makes its own pool. Its pool thread must end after stop.
            poolEndsAtStop(new HttpsServer(null, secure, new InetSocketAddress("localhost", oport)),
                    () -> client.getSocketFactory().createSocket("localhost", oport));
        } finally {
            secure.stop();
        }
    }

    /** Serves a request on a server that made its own pool, stops it, and checks that the pool thread ends. */
    static void poolEndsAtStop(Server own, Callable<Socket> connect) throws Exception {
        // Remembers the thread that handled the request, then waits up to 5 seconds after stop for
        // that thread to end.
        AtomicReference<Thread> worker = new AtomicReference<>();
        own.createContext("/", new GenericHandler() {
            public String getHttpContext() { return "/"; }
            public void setServer(BaseWebServer server) {}
            public void setCompatibleContexts(PathMap handlerPathMap) {}
            public void handle(BaseHttpExchange he) throws IOException {
                worker.set(Thread.currentThread());
                he.sendResponse(200, "pooled");
            }
        });
        own.start();
        assertTrue(http(connect.call(), "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n").endsWith("pooled"));
        own.stop();
        worker.get().join(5000);
        assertFalse(worker.get().isAlive());
    }

    @Test
    void httpServerWithItsOwnPoolEndsItAtStop() throws Exception {
        int oport = freePort();
        poolEndsAtStop(new HttpServer(web, new InetSocketAddress("localhost", oport)), () -> new Socket("localhost", oport));
    }

    @Test
    void staticFilesWithTypeCacheAndRanges(@TempDir Path dir) throws Exception {
        // data.txt holds 16 bytes. Static files carry a one-day max-age (86400 seconds) and a
        // text/plain type.
        String r = get("/gfx/data.txt");
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.endsWith("\r\n\r\n0123456789abcdef"), r);
        assertTrue(r.contains("Cache-Control: public, max-age=86400\r\n") && r.contains("content-type: text/plain\r\n"), r);
        // a folder is no file, from a plain folder or from a jar on the classpath
        assertTrue(get("/gfx").startsWith("HTTP/1.1 404"));
        // A package path is a folder on the classpath, so no stream is returned.
        assertNull(JreDebuggableStaticFile.openFileStream(dir.toFile(), "/com/google/gson"));
        // The range 2-5 includes both ends and gives four bytes, "2345", out of 16.
        r = get("/compile/data.txt", "Range: bytes=2-5\r\n");
        assertTrue(r.startsWith("HTTP/1.1 206") && r.contains("Content-Range: bytes 2-5/16\r\n") && r.endsWith("\r\n\r\n2345"), r);
        // the local src/ copy comes before the classpath
        File local = dir.resolve(WWW.substring(1) + "gfx/data.txt").toFile();
        local.getParentFile().mkdirs();
        Files.writeString(local.toPath(), "local");
        try (InputStream is = JreDebuggableStaticFile.openFileStream(dir.toFile(), WWW + "gfx/data.txt")) {
            assertEquals("local", new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void gxPageGetsValuesAndFragments() throws Exception {
        String r = get("/index.gx?name=Ann");
        // The name parameter is filled in and the fragment is included, and no template markers
        // remain in the output.
        assertTrue(r.startsWith("HTTP/1.1 200 OK") && r.contains("<h1>Hello Ann</h1>\r\n<nav>menu of GET</nav>\r\n<p>"), r);
        assertFalse(r.contains("@{") || r.contains("@fragment"), r);
        assertTrue(r.contains("<p>values: 0</p>"), r); // design mode
    }

    @Test
    void errorPageShowsTheErrorValues() throws Exception {
        String r = get("/action/boom");
        assertTrue(r.startsWith("HTTP/1.1 500") && r.contains("<h1>500 Internal server error</h1>"), r);
        // The exception message appears on the error page with its angle brackets escaped.
        assertTrue(r.contains("<p class=\"500\">boom &lt;b&gt;</p>"), r);
    }

    @Test
    void actionsRunWithTokenAuthentication() throws Exception {
        // The exact token passes. A missing token or an extra character gives 403, and an unknown
        // action gives 404.
        String r = get("/action/secret", "Access-Token: " + TOKEN + "\r\n");
        assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("secret ok"), r);
        assertTrue(get("/action/secret").startsWith("HTTP/1.1 403"));
        assertTrue(get("/action/secret", "Access-Token: " + TOKEN + "x\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(get("/action/none").startsWith("HTTP/1.1 404"));
    }

    @Test
    void sessionIsKeptThroughTheCookie() throws Exception {
        // The session factory is static, so the finally block resets it to null. The first request
        // creates one session and sets GXSESSION. Sending that cookie after another one reuses the
        // session, with no new cookie and no new session.
        Sessions.setSessionFactory(MySession::new);
        try {
            int before = Sessions.getSessionCount();
            String r = get("/index.gx");
            Matcher m = Pattern.compile("Set-Cookie: (GXSESSION=\\w+);").matcher(r);
            assertTrue(m.find() && r.contains("session: MySession"), r);
            assertEquals(before + 1, Sessions.getSessionCount());
            r = get("/index.gx", "Cookie: a=b; " + m.group(1) + "\r\n");
            assertFalse(r.contains("Set-Cookie"), r);
            assertEquals(before + 1, Sessions.getSessionCount());
        } finally {
            Sessions.setSessionFactory(null);
        }
    }

    @Test
    void missingContentIs404AndShortStreamsEnd() throws Exception {
        assertTrue(get("/missing.gx").startsWith("HTTP/1.1 404"));
        assertTrue(get("/favicon.ico").startsWith("HTTP/1.1 404"));
        assertTrue(get("/compile/none.js").startsWith("HTTP/1.1 404"));
        // The stream that ends early turns the reply into a 500.
        assertTrue(get("/action/short").startsWith("HTTP/1.1 500"));
    }

    @Test
    void httpInputStreamStopsAtTheLength() throws Exception {
        // Limited to 4 of the 10 bytes: one is skipped and three are read, which leaves a length
        // of 0.
        HttpInputStream in = new HttpInputStream(new ByteArrayInputStream("0123456789".getBytes()));
        in.setDataLength(4);
        assertEquals(1, in.skip(1));
        assertEquals("123", new String(in.readAllBytes()));
        assertEquals(0, in.getLength());
    }
}
