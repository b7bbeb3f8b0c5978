/*
 * Server core shared by the concrete servers. start() opens the listening socket and runs an
 * accept loop on its own thread until close() interrupts that thread and closes the socket.
 * Command handlers and authentication methods are registered here and read by each Connection.
 * Handlers are tried in registration order, and an empty authentication map lets clients in
 * without a login. Subclasses supply socket creation, accepting and closing.
 */
package eu.prideno.common.net.cmd.server;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

abstract class AbstractCommandServer implements AutoCloseable
{
    protected String hello;
    protected Thread serverThread;
    protected Vector<CommandHandler> handlers=new Vector<>();
    protected HashMap<String,AuthenticationHandler> authenticationHandlers=new HashMap<>();


    protected AbstractCommandServer(String hello)
    {
        this.hello=hello;
    }

    @Override
    public void close() throws Exception {
        serverThread.interrupt();
        closeServerSocket();
    }

    /**
     * Returns false, with the error logged, when the server socket cannot be opened; in that case
     * no accept thread is started.
     */
    public boolean start()
    {
        try
        {
            createServerSocket();
            serverThread = new Thread(() -> processServer());
            serverThread.start();
            return true;
        }
        catch (IOException ex)
        {
            Log.error(ex);
            return false;
        }
    }

    /**
     * Shortcut for a handler with one command name and one listener; the returned handler can be
     * passed to removeCommandHandler later.
     */
    public CommandHandler registerCommand(String cmd, CommandListener listener) {
        var commandHandler=new CommandHandler();
        commandHandler.addCommand(cmd);
        commandHandler.addListener(listener);
        registerCommandHandler(commandHandler);
        return commandHandler;
    }


    public void registerCommandHandler(CommandHandler commandHandler) {
        handlers.add(commandHandler);
    }

    public void registerAuthentication(String methodName, AuthenticationHandler authentication)
    {
        // Registering a second handler under the same name replaces the first.
        authenticationHandlers.put(methodName,authentication);
    }

    public boolean removeCommandHandler(CommandHandler commandHandler)
    {
        return handlers.remove(commandHandler);
    }

    public void clearCommandHandlers()
    {
        handlers.clear();
    }

    private void processServer() {
        while (!serverThread.isInterrupted())
        {
            try {
                acceptClientSocket();
            }
            catch (IOException ex)
            {
                if (!serverThread.isInterrupted()) // not after close()
                    Log.error(ex);
            }
        }
    }

    String getAuthMethods()
    {
        StringBuilder sb=new StringBuilder();
        int index=0;
        // Keys "pwd" and "token" give "*pwd, *token", in the map's iteration order. The client
        // must answer with the name without the star, because the lookup uses the name exactly as
        // sent.
        for (String key:authenticationHandlers.keySet())
        {
            if (index++>0)
                sb.append(", ");
            sb.append("*").append(key);
        }

        return sb.toString();
    }

    protected abstract void createServerSocket() throws IOException;
    protected abstract void acceptClientSocket()throws IOException;
    protected abstract void closeServerSocket() throws IOException;


}
