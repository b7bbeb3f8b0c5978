/*
 * Serves one client socket. process() sends the server hello, runs the authentication exchange
 * when it is needed, then reads command lines until TRM or terminate(). Each command is passed to
 * the first CommandHandler that accepts its name. An error from a single command is reported as
 * "-ERROR ..." and the session goes on. A failure during authentication or a failed read ends the
 * session with a "-FATAL ERROR ..." line.
 */
package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SocketIO;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

public class Connection implements AutoCloseable{
    SocketIO io;
    AbstractCommandServer server;
    boolean authenticated;
    AuthenticatedUser authenticatedUser;

    public Connection(Socket socket, AbstractCommandServer server) throws IOException {
        io=new SocketIO(socket);
        this.server=server;
        // Authentication is required only if some method was registered when this connection was
        // created.
        if (server.authenticationHandlers.isEmpty())
            authenticated=true;
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return authenticatedUser;
    }

    public SocketIO getIo() {
        return io;
    }

    void process() throws IOException {

        io.writeLine(server.hello);
        Log.info("Command server: connection established with "+io.getHostInfo());

        try {
            if (!authenticated)
            {
                io.writeLine("% Please authenticate: "+server.getAuthMethods());
                String authText=io.readLine();
                String authName=authText.split(" ")[0];
                // "pwd alice secret" gives the method "pwd" and the data "alice secret".
                String authData=authText.substring(authName.length()).trim();
                AuthenticationHandler handler = server.authenticationHandlers.get(authName);
                if (handler==null) {
                    // This check and the failed-login check below leave through the outer catch,
                    // which sends "-FATAL ERROR"; the client's connect() turns that line into a
                    // CommandClientError.
                    throw new ConnectException("Unknown authentication method");
                }
                authenticatedUser =handler.authenticate(authData);
                if (authenticatedUser ==null)
                    throw new ConnectException("Authentication failed");
                authenticated=true;
                io.writeLine("+OK Welcome, "+authenticatedUser.getDisplayName());
            }
            else
                io.writeLine("+OK Welcome");


            while (!terminated) {

                // read outside the inner try: at the peer's end of stream the loop ends
                String cmdText=io.readLine();
                try {
                    String cmdName=cmdText.split(" ")[0];
                    if (cmdName.equals("TRM")) {
                        io.writeLine("+OK Bye");
                        terminate();
                        continue;
                    }
                    // "FILE my file.txt" gives the name "FILE" and the data "my file.txt";
                    // handlers match the name exactly, including case.
                    String cmdData=cmdText.substring(cmdName.length()).trim();
                    boolean processed=false;
                    for (CommandHandler handler:server.handlers)
                        if (handler.processCommand(this, cmdName, cmdData)) {
                            processed=true;
                            break;
                        }
                    if (!processed)
                        io.writeLine("-ERROR Command was not recognized.");
                } catch (Exception ex) {
                    // Any exception from a listener, including one from writing its reply, is sent
                    // as a single "-ERROR" line, and the loop goes on to the next command.
                    io.writeLine("-ERROR " + ex.getClass().getName() + " " + ex.getMessage());
                }
            }
            io.close();
        }
        catch (Exception ex)
        {
            try {
                io.writeLine("-FATAL ERROR " + ex.getClass().getName() + " " + ex.getMessage());
            }
            catch(Exception e){}
        }

    }

    @Override
    public void close() throws Exception {
        io.close();
    }

    boolean terminated=false;

    /**
     * When a listener calls this, the session ends once the current command returns, because the
     * loop checks the flag before the next read.
     */
    public void terminate()
    {
        terminated=true;
    }
}
