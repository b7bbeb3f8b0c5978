package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.AuthenticationType;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SecureCommandServer extends AbstractCommandServer implements AutoCloseable {

    SSLServerSocket sslServerSocket;
    private final int port;
    private final String keystorePassword;
    private final String keystore;
    private final String trustStorePassword;
    private final String trustStore;
    private final AuthenticationType authenticationType;

    public SecureCommandServer(int port, String hello, String keystore, String keystorePassword) {
        this(port, hello, keystore, keystorePassword, AuthenticationType.ServerAuthentication);
    }

    public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, AuthenticationType authenticationType) {
        super(hello);
        this.port = port;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        this.authenticationType = authenticationType;
        trustStore = null;
        trustStorePassword = "";
    }

    public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, String trustStore, String trustStorePassword) {
        this(port, hello, keystore, keystorePassword, trustStore, trustStorePassword, AuthenticationType.ServerAuthentication);
    }

    public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, String trustStore, String trustStorePassword, AuthenticationType authenticationType) {
        super(hello);
        this.port = port;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        this.authenticationType = authenticationType;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    public SSLServerSocket getServerSocket() {
        return sslServerSocket;
    }

    protected void createServerSocket() throws IOException {
        if (keystore != null)
            System.setProperty("javax.net.ssl.keyStore", keystore);

        if (keystorePassword != null)
            System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);

        if (trustStore != null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        }

        SSLServerSocketFactory sslserversocketfactory =
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        sslServerSocket =
                (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
        if (authenticationType == AuthenticationType.MutualAuthentication)
            sslServerSocket.setNeedClientAuth(true);
        if (authenticationType == AuthenticationType.ClientOnlyAuthentication)
            sslServerSocket.setUseClientMode(true);
    }

    protected void acceptClientSocket() throws IOException {
        final var socket = sslServerSocket.accept();
        Thread socketThread = new Thread(() -> {
            try (Connection connection = new Connection(socket, this)) {
                connection.process();
            } catch (Exception ex) {
                if (!ex.getMessage().equalsIgnoreCase("socket closed"))
                    Log.error(ex);
            }
            Log.info("Connection closed");
        });

        socketThread.start();
    }

    @Override
    protected void closeServerSocket() throws IOException {
        sslServerSocket.close();
    }
}
