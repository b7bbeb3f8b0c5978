/*
 * Stand-in for the device-management server that dgs.kioskcmdcli.Main talks to. The real server
 * manages many devices and is not part of this project; this small program serves the two GET
 * routes the kiosk command host calls, from files in a folder:
 *
 *   <folder>/token              the accepted Device-Access-Token value, "<identity>:<token>"
 *   <folder>/kioskstarter.jar   the body of  GET api/devinit/downloadStarter
 *   <folder>/agent-<N>.zip      agent packages; GET api/devinit/updateAgent/<V> answers the one
 *                               with the highest N above V, or 204 (no update) when V is newest
 *
 * A missing or wrong Device-Access-Token is refused with 403, a missing file gives 404.
 * Start: java stubs/devman-server/DevManServer.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevManServer {
    private static final Pattern AGENT_FILE = Pattern.compile("agent-(\\d+)\\.zip");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/devinit/", ex -> {
            try (ex) {
                handle(ex, folder);
            }
        });
        server.start();
        System.out.println("Device-management stand-in on port " + port + ", serving " + folder.getAbsolutePath());
    }

    private static void handle(HttpExchange ex, File folder) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/devinit/".length());
        String expected = Files.readString(new File(folder, "token").toPath(), StandardCharsets.UTF_8).trim();
        if (!"GET".equals(ex.getRequestMethod()) || !expected.equals(ex.getRequestHeaders().getFirst("Device-Access-Token"))) {
            reply(ex, 403, null);
        } else if (path.equals("downloadStarter")) {
            reply(ex, 200, new File(folder, "kioskstarter.jar"));
        } else if (path.startsWith("updateAgent/")) {
            long asked = Long.parseLong(path.substring("updateAgent/".length()));
            File newest = null;
            long newestVersion = asked;
            for (File f : folder.listFiles()) {
                Matcher m = AGENT_FILE.matcher(f.getName());
                if (m.matches() && Long.parseLong(m.group(1)) > newestVersion) {
                    newestVersion = Long.parseLong(m.group(1));
                    newest = f;
                }
            }
            if (newest == null) reply(ex, 204, null);
            else reply(ex, 200, newest);
        } else {
            reply(ex, 404, null);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    private static void reply(HttpExchange ex, int code, File body) throws IOException {
        if (body != null && !body.isFile()) code = 404;
        if (code != 200) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(body.toPath(), os);
        }
    }
}
