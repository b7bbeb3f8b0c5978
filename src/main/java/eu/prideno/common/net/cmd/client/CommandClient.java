/*
 * Plain TCP form of the command client: createSocketIO opens a socket to the stored host and port
 * when connect() is called. The two-argument constructor passes no authentication method or data.
 */
package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.SocketIO;

import java.io.IOException;
import java.net.Socket;

public class CommandClient extends AbstractCommandClient implements AutoCloseable
{
    String host;
    int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public CommandClient(String host, int port) {
        super (null,null);
        this.host=host;
        this.port=port;
    }

    public CommandClient(String host, int port, String authMethod, String authData) {
        super (authMethod,authData);
        this.host=host;
        this.port=port;
    }

    protected SocketIO createSocketIO() throws IOException {
        return new SocketIO(new Socket(host, port));
    }
}
