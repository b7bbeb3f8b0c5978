package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.SocketIO;

import java.io.IOException;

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
        if (trustStore!=null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        }

        SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        SSLSocket sslsocket = (SSLSocket)sslsocketfactory.createSocket(host, port);
        sslsocket.startHandshake();
        return new SocketIO(sslsocket);
    }
}
