package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class CommandServer extends AbstractCommandServer implements AutoCloseable {
    ServerSocket serverSocket;
    int port;

    public CommandServer(int port, String hello) {
        super(hello);
        this.port = port;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    protected void createServerSocket() throws IOException {
        serverSocket = new ServerSocket(port);
    }

    protected void acceptClientSocket() throws IOException {
        final var socket = serverSocket.accept();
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
        serverSocket.close();
    }
}
