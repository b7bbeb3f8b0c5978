package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.AuthenticationType;
import eu.prideno.common.net.SSLContext;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Simple string-based command server which supports encrypted connection (SSL/TLS). For plain connection, see {@link CommandServer}.
 */
public class SecureCommandServer extends AbstractCommandServer implements AutoCloseable{
	SSLServerSocket sslServerSocket;
	private final int port;
	private final String keystorePassword;
	private final String keystore;
	private final String trustStorePassword;
	private final String trustStore;
	private final AuthenticationType authenticationType;

	/**
	 * Creates a new encrypted command server
	 * @param port Server TCP port
	 * @param hello Hello message
	 * @param keystore Path to the keystore file
	 * @param keystorePassword Keystore password
	 * Uses the {@link AuthenticationType#ServerAuthentication} model of the authentication
	 */
	public SecureCommandServer(int port, String hello, String keystore, String keystorePassword){
		this(port, hello, keystore, keystorePassword, AuthenticationType.ServerAuthentication);
	}

	/**
	 * Creates a new encrypted command server
	 * @param port Server TCP port
	 * @param hello Hello message
	 * @param keystore Path to the keystore file
	 * @param keystorePassword Keystore password
	 * @param authenticationType The type of authentication model
	 */
	public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, AuthenticationType authenticationType){
		super(hello);
		this.port = port;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		this.authenticationType = authenticationType;
		// A null truststore leaves the truststore properties untouched in createServerSocket; the
		// empty password is then unused.
		trustStore = null;
		trustStorePassword = "";
	}

	/**
	 * Creates a new encrypted command server with a truststore.
	 * @param port Server TCP port
	 * @param hello Hello message
	 * @param keystore Path to the keystore file
	 * @param keystorePassword Keystore password
	 * @param trustStore Path to the truststore file
	 * @param trustStorePassword Truststore password
	 * Uses the {@link AuthenticationType#ServerAuthentication} model of the authentication
	 */
	public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, String trustStore, String trustStorePassword){
		this(port, hello, keystore, keystorePassword, trustStore, trustStorePassword, AuthenticationType.ServerAuthentication);
	}

	/**
	 * Creates a new encrypted command server
	 * @param port Server TCP port
	 * @param hello Hello message
	 * @param keystore Path to the keystore file
	 * @param keystorePassword Keystore password
	 * @param trustStore Path to the truststore file
	 * @param trustStorePassword Truststore password
	 * @param authenticationType The type of authentication model
	 */
	public SecureCommandServer(int port, String hello, String keystore, String keystorePassword, String trustStore, String trustStorePassword, AuthenticationType authenticationType){
		super(hello);
		this.port = port;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		this.authenticationType = authenticationType;
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Returns the server socket (which is assigned when the server socket is created)
	 */
	public SSLServerSocket getServerSocket(){
		return sslServerSocket;
	}

	@Override
	protected void createServerSocket() throws IOException{
		// These are JVM-wide system properties, so they affect every SSL factory in the process
		// that reads them, and servers created with other stores overwrite each other.
		if(keystore != null)
			System.setProperty("javax.net.ssl.keyStore", keystore);
		if(keystorePassword != null)
			System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
		// Without a truststore the JVM default trust settings stay in effect.
		if(trustStore != null){
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		}

		// A context of this server's own stores: the default SSL context is built once from whatever
		// values the properties have when it is first needed.
		SSLServerSocketFactory sslserversocketfactory = SSLContext.create(keystore, keystorePassword, trustStore, trustStorePassword).getServerSocketFactory();
		sslServerSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
		// Mutual authentication makes the handshake fail when the client presents no certificate.
		if(authenticationType == AuthenticationType.MutualAuthentication)
			sslServerSocket.setNeedClientAuth(true);
		// Client mode makes the accepted side act as the TLS client in the handshake, so the peer
		// must take the server role and supply the certificate.
		if(authenticationType == AuthenticationType.ClientOnlyAuthentication)
			sslServerSocket.setUseClientMode(true);

	}

	@Override
	protected void acceptClientSocket() throws IOException {
		// Blocks until a client connects; the TLS handshake itself happens later, on first I/O in
		// the connection thread.
		Socket socket = sslServerSocket.accept();
		Thread socketThread = new Thread(() ->{
			try(Connection connection = new Connection(socket, this)){
				connection.process();
			}catch(Exception ex){
				// a closed socket is the normal way a connection ends
				if(!"socket closed".equalsIgnoreCase(ex.getMessage()))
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
