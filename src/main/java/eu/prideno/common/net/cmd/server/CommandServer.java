package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Simple string-based command server which supports plain socket connection (unencrypted). For encrypted connection, see {@link SecureCommandServer}.
 */
public class CommandServer extends AbstractCommandServer implements AutoCloseable{
	ServerSocket serverSocket;
	int port;

	/**
	 * Creates a new unencrypted command server
	 * @param port Server TCP port
	 * @param hello Hello message
	 */
	public CommandServer(int port, String hello){
		super(hello);
		this.port = port;
	}

	/**
	 * Returns the server socket (which is assigned when the server socket is created)
	 */
	public ServerSocket getServerSocket(){
		return serverSocket;
	}

	/**
	 * Creates the plain server socket on the configured port.
	 */
	@Override
	protected void createServerSocket() throws IOException{
		serverSocket = new ServerSocket(port);
	}

	@Override
	protected void acceptClientSocket() throws IOException {
		// Blocks until a client connects; throws if the server socket is closed meanwhile.
		Socket socket = serverSocket.accept();
		// Each accepted client gets its own thread, so one slow connection does not block the
		// accept loop.
		Thread socketThread = new Thread(() ->{
			// Try-with-resources closes the connection however process() ends, and "Connection
			// closed" is logged after either outcome.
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
		serverSocket.close();

	}

}
