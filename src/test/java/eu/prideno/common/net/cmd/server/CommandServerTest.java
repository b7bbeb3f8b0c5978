/*
 * Runs a CommandServer on an ephemeral port, with handlers registered by command name before
 * start(), and drives it with CommandClient over localhost. The first test covers each reply kind
 * a handler produces: message, error, raw data and recordset. It also covers a payload the client
 * writes after the command line for the handler to read from the connection, progress callbacks,
 * and passphrase authentication with a rejected passphrase. The second test covers a connection
 * without authentication, the TRM command, a raw peer that half-closes its socket, and stopping
 * the accept thread through close().
 */
package eu.prideno.common.net.cmd.server;

import eu.prideno.common.net.cmd.client.CommandClient;
import eu.prideno.common.net.cmd.client.CommandClientError;
import eu.prideno.common.net.cmd.client.CommandResponse;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetFieldType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CommandServerTest {

    /** Plain command server (job 1) and CommandClient (job 3): each kind of reply, upload payload, progress, auth. */
    @Test
    void commandsOverLocalhost() throws Exception {
        try (CommandServer server = new CommandServer(0, "Test server 1.0")) {
            // Only the data "secret" yields a user, whose display name is "tester". Any other data
            // yields null, and the client connecting with "guess" is expected to be refused.
            server.registerAuthentication("phrase", data -> data.equals("secret") ? () -> "tester" : null);
            // The reply joins the user's display name and the command line. The arguments "a" and
            // "b" give the line "a b", so the message is "tester a b".
            server.registerCommand("ECHO", (c, cmd) -> cmd.sendResponse(c.getAuthenticatedUser().getDisplayName() + " " + cmd.getCommandLine()));
            server.registerCommand("FAIL", (c, cmd) -> cmd.sendError("not today"));
            server.registerCommand("DATA", (c, cmd) -> {
                // The data ends in CRLF and a lone dot, and the client is expected to return these
                // bytes unchanged.
                cmd.getOutputStream().write("bytes\r\n.".getBytes(StandardCharsets.UTF_8));
                cmd.sendResponse("data");
            });
            server.registerCommand("INS", (c, cmd) -> {
                // The handler reads the recordset the client wrote right after the command line
                // from the same connection, before it replies.
                Recordset rs = c.getIo().readRecordset();
                rs.first();
                // With n = 41 in the payload, the reply row holds echo = 42.
                cmd.getRecordset().addField("echo", RecordsetFieldType.IntegerField).addRow().addCell(rs.getInteger("n") + 1);
                cmd.sendResponse();
            });
            assertTrue(server.start());
            int port = server.getServerSocket().getLocalPort();

            try (CommandClient client = new CommandClient("localhost", port, "phrase", "secret")) {
                client.connect();
                assertEquals("Test server 1.0", client.getServerHelo());
                CommandResponse r = client.sendCommand("ECHO", "a", "b");
                r.checkIfValidResponse();
                assertEquals("tester a b", r.getMessage());

                CommandClientError e = assertThrows(CommandClientError.class, () -> client.sendCommand("FAIL").checkIfValidResponse());
                assertTrue(e.getMessage().contains("not today"));

                List<Integer> progress = new ArrayList<>();
                r = client.sendCommand("DATA", p -> progress.add(p));
                r.checkIfValidDataResponse();
                assertEquals("bytes\r\n.", new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // The last progress value reported for the data reply is expected to be 1000.
                assertEquals(1000, progress.get(progress.size() - 1));

                DynamicRecordset payload = new DynamicRecordset().addField("n", RecordsetFieldType.IntegerField);
                payload.addRow().addCell(41);
                // The lambda writes the payload after the command line goes out, and "table" is
                // passed as a further argument.
                r = client.sendCommand("INS", () -> client.getIo().writeRecordset(payload), "table");
                r.checkIfValidRecordsetResponse();
                assertEquals(RecordsetFieldType.IntegerField, r.getRecordset().getFieldType(0));
                assertEquals(42, r.getRecordset().getInteger("echo"));
            }
            try (CommandClient intruder = new CommandClient("localhost", port, "phrase", "guess")) {
                // When the authenticator returns null, connect throws CommandClientError.
                assertThrows(CommandClientError.class, intruder::connect);
            }
        }
    }

    /** Wrong results mended: first line + payload, TRM, peer's end of stream, close() of the accept loop. */
    @Test
    void connectionAndServerEnd() throws Exception {
        // The server is not in try-with-resources, so close() can be called explicitly and its
        // accept thread checked afterwards.
        CommandServer server = new CommandServer(0, "hello");
        server.registerCommand("INS", (c, cmd) -> {
            cmd.setRecordset(c.getIo().readRecordset());
            cmd.sendResponse();
        });
        server.start();
        int port = server.getServerSocket().getLocalPort();

        // no authentication: the payload follows the very first line the server reads
        CommandClient client = new CommandClient("localhost", port);
        client.connect();
        DynamicRecordset payload = new DynamicRecordset().addField("a");
        payload.addRow().addCell("x");
        // getValue(0) reads the first field of the recordset the handler sent back.
        assertEquals("x", client.sendCommand("INS", () -> client.getIo().writeRecordset(payload)).getRecordset().getValue(0));
        // TRM is answered and the server ends the connection
        assertTrue(client.sendCommand("TRM").isOk());
        // After answering TRM the server ends the connection, so any further read throws.
        assertThrows(RuntimeException.class, () -> client.getIo().readLine());
        client.getIo().close();

        // a peer that stops sending gets a few lines and then the end of stream, not an endless error loop
        try (Socket raw = new Socket("localhost", port)) {
            // Half-closing output makes the server's reads hit end of stream while this socket can
            // still receive. Reading stops at -1, and the 10000-byte bound turns an endless reply
            // loop into a failure.
            raw.shutdownOutput();
            InputStream in = raw.getInputStream();
            int n = 0;
            while (n < 10000 && in.read() >= 0)
                n++;
            assertTrue(n < 10000, "server kept writing");
        }

        server.close();
        // Waits up to 5 seconds for the accept thread, which close() is expected to end.
        server.serverThread.join(5000);
        assertFalse(server.serverThread.isAlive());
    }
}
