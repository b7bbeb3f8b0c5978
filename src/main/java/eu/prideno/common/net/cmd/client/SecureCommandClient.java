/*
 * TLS form of the command client. createSocketIO builds an SSL socket, either from the JVM default
 * factory or, when a trust store path was given, from a context loaded with that store. It turns
 * on host name verification and completes the handshake before the SocketIO is created, so
 * certificate problems surface as an IOException from connect().
 */
package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.SSLContext;
import eu.prideno.common.net.SocketIO;

import java.io.IOException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureCommandClient extends AbstractCommandClient implements AutoCloseable
{
    String trustStore;
    String trustStorePassword;

    String keyStore;
    String keyStorePassword;

    String host;
    int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }


    public SecureCommandClient(String host, int port, String trustStore, String trustStorePassword) {
        super (null,null);
        this.host=host;
        this.port=port;
        this.trustStore=trustStore;
        this.trustStorePassword=trustStorePassword;
    }

    public SecureCommandClient(String host, int port, String authMethod, String authData, String trustStore, String trustStorePassword) {
        super (authMethod,authData);
        this.host=host;
        this.port=port;
        this.trustStore=trustStore;
        this.trustStorePassword=trustStorePassword;
    }

    protected SocketIO createSocketIO() throws IOException {
        // Without a trust store path, the server certificate is checked against the JVM's default
        // trust settings.
        SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        if (trustStore!=null) {
            // this client's trust store; the default SSL context reads the properties only once
            sslsocketfactory = SSLContext.create(null, null, trustStore, trustStorePassword).getSocketFactory();
        }
        SSLSocket sslsocket = (SSLSocket)sslsocketfactory.createSocket(host, port);
        // the server's certificate must be issued for the host name connected to
        SSLParameters sslParameters = sslsocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslsocket.setSSLParameters(sslParameters);
        // Handshaking here, rather than on the first read, makes a failed handshake throw before
        // the server greeting is read.
        sslsocket.startHandshake();
        return new SocketIO(sslsocket);
    }
}
