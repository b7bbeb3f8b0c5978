/*
 * Builds throwaway PKCS12 key and trust stores with the JDK's keytool in a temporary directory. It
 * then starts SecureCommandServer instances on ephemeral ports and connects SecureCommandClient to
 * them over TLS. One test uses mutual authentication and checks that the server requires a client
 * certificate, then checks the greeting, an echoed command and the peer certificates in the
 * session. The other pairs server keystores with client stores and expects the handshake to
 * succeed only when the client's store trusts the server's key and its certificate names
 * localhost.
 */
package eu.prideno.common.net.cmd.server;

import eu.prideno.common.net.AuthenticationType;
import eu.prideno.common.net.cmd.client.CommandResponse;
import eu.prideno.common.net.cmd.client.SecureCommandClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SecureCommandServerTest {

    /**
     * Runs keytool from the running JDK's java.home, so no PATH lookup is involved. Standard error
     * is merged into standard output and read fully before waitFor, and that output becomes the
     * assertion message when the exit code is not 0.
     */
    static void keytool(Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** TLS command server with MutualAuthentication (job 2) and SecureCommandClient (job 3). */
    @Test
    void mutualTlsCommand(@TempDir Path dir) throws Exception {
        // A 2048-bit RSA key with CN=localhost, valid two days, matching the host name the client
        // dials.
        keytool(dir, "-genkeypair", "-alias", "cmd", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", "keys.p12", "-storepass", "changeit", "-keypass", "changeit");
        keytool(dir, "-exportcert", "-alias", "cmd", "-keystore", "keys.p12", "-storepass", "changeit", "-file", "cmd.cer");
        // The exported certificate goes into a separate store, so trust.p12 holds only the
        // certificate and no private key.
        keytool(dir, "-importcert", "-noprompt", "-alias", "cmd", "-file", "cmd.cer", "-storetype", "PKCS12",
                "-keystore", "trust.p12", "-storepass", "changeit");
        String keys = dir.resolve("keys.p12").toString(), trust = dir.resolve("trust.p12").toString();

        // the key and trust material are JVM-wide properties: the client presents the same key, which the truststore trusts
        try (SecureCommandServer server = new SecureCommandServer(0, "Secure server", keys, "changeit", trust, "changeit",
                AuthenticationType.MutualAuthentication)) {
            server.registerCommand("ECHO", (c, cmd) -> cmd.sendResponse(cmd.getCommandLine()));
            assertTrue(server.start());
            // A true getNeedClientAuth shows that MutualAuthentication makes the server demand a
            // client certificate.
            assertTrue(server.getServerSocket().getNeedClientAuth());
            try (SecureCommandClient client = new SecureCommandClient("localhost", server.getServerSocket().getLocalPort(), trust, "changeit")) {
                client.connect();
                assertEquals("Secure server", client.getServerHelo());
                CommandResponse r = client.sendCommand("ECHO", "over", "tls");
                r.checkIfValidResponse();
                assertEquals("over tls", r.getMessage());
                // A non-null peer certificate chain shows the TLS handshake finished on the
                // client's socket.
                assertNotNull(((SSLSocket) client.getIo().getSocket()).getSession().getPeerCertificates());
            }
        }
    }

    /** Each server uses its own keystore and each client its own truststore; a certificate for another host name is refused. */
    @Test
    void ownStoresAndHostName(@TempDir Path dir) throws Exception {
        // a keystore also serves as a truststore trusting its key
        for (String name : List.of("a", "b", "other"))
            keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + (name.equals("other") ? "other.example" : "localhost"),
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", name + ".p12", "-storepass", "changeit", "-keypass", "changeit");
        // server's store, client's store, accepted
        String[][] cases = {{"a", "a", "yes"}, {"b", "b", "yes"}, {"b", "a", "no"}, {"other", "other", "no"}};
        // In each case the server keystore, client store and expected result are given. The server
        // "b" fails against store "a" because that store trusts only key "a". The server "other"
        // fails although its key is trusted, because its certificate names other.example while the
        // client dials localhost.
        for (String[] c : cases) {
            // This constructor takes only a keystore and its password; no client authentication is
            // asked for.
            try (SecureCommandServer server = new SecureCommandServer(0, "Server " + c[0], dir.resolve(c[0] + ".p12").toString(), "changeit")) {
                assertTrue(server.start());
                SecureCommandClient client = new SecureCommandClient("localhost", server.getServerSocket().getLocalPort(), dir.resolve(c[1] + ".p12").toString(), "changeit");
                if (c[2].equals("yes")) {
                    client.connect();
                    assertEquals("Server " + c[0], client.getServerHelo());
                    client.close();
                } else {
                    // The refusal is expected as SSLHandshakeException from connect, and the
                    // joined case fields label a failure.
                    assertThrows(SSLHandshakeException.class, client::connect, String.join(" ", c));
                }
            }
        }
    }
}
