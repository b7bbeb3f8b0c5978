/*
 * Client side of a line-based command protocol. connect() reads the server greeting, answers an
 * authentication prompt and waits for the "+OK" acceptance line. After that, each sendCommand
 * writes one command line and reads one CommandResponse over the shared SocketIO. Subclasses only
 * supply the socket, through createSocketIO. connect() must be called before any command, and
 * commands must run one at a time, because each call reads the reply to its own line.
 */
package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.DownloadProgress;
import eu.prideno.common.net.SocketIO;

import java.io.IOException;

abstract class AbstractCommandClient implements AutoCloseable {

    String authMethod;
    String authData;

    boolean connected=false;
    SocketIO io = null;
    String serverHelo;
    String acceptMessage;

    /**
     * Runs after the command line is written and before the reply is read, so a caller can write
     * further data that the server expects for that command.
     */
    public interface BeforeSendRunnable {
        public void run() throws IOException;
    }
    public String getServerHelo() {
        return serverHelo;
    }

    public AbstractCommandClient(String authMethod, String authData) {
        this.authMethod = authMethod;
        this.authData = authData;
    }


    protected abstract SocketIO createSocketIO() throws IOException;

    public void connect() throws IOException
    {
        io=createSocketIO();

        // The first line is the server's hello message, kept exactly as sent.
        serverHelo=io.readLine();

        String ln;
        do {
            ln = io.readLine();
            if (ln.startsWith("-FATAL ERROR"))
                throw new CommandClientError("Connection fatal error:" + ln.substring(12));

            if (ln.startsWith("-ERROR"))
                throw new CommandClientError("Error while connecting:" + ln.substring(6));
            if (ln.startsWith("+OK")) {
                // substring(4) drops "+OK ", so the line "+OK Welcome" gives "Welcome".
                acceptMessage = ln.substring(4);
                break;
            }
            if (ln.startsWith("&"))
            {
                continue;
            }
            // A "%" prompt is answered with "method data" on one line; the server splits that line
            // at the first space, so the method name cannot contain a space.
            if (ln.startsWith("%"))
            {
                io.writeLine(authMethod + " " + authData);
            }
        }
        while (!ln.startsWith("+OK"));
    }

    @Override
    public void close() throws IOException
    {
        try {
            // TRM asks the server to end the session; any failure, including never having
            // connected, is ignored so that the socket is still closed.
            sendCommand("TRM");
        }
        catch (Exception ex)
        {}
        if (io != null)
            io.close();
    }

    public CommandResponse sendCommand(String cmd, BeforeSendRunnable beforeSend, DownloadProgress progress, String ... attribs) throws IOException
    {
        StringBuilder sb=new StringBuilder(cmd);
        // Attributes are joined with single spaces and no quoting, so "GET" with "a" and "b" is
        // sent as "GET a b".
        if (attribs!=null) {
            for (String arg : attribs) {
                sb.append(" ").append(arg);
            }
        }
        io.writeLine(sb.toString());
        if (beforeSend!=null)
            beforeSend.run();
        CommandResponse resp=new CommandResponse();
        resp.read(io, progress);
        return resp;
    }


    public CommandResponse sendCommand(String cmd, BeforeSendRunnable beforeSend, String ... attribs) throws IOException
    {
        return sendCommand(cmd,beforeSend,null,attribs);
    }

    public CommandResponse sendCommand(String cmd, DownloadProgress progress, String ... attribs) throws IOException
    {
        return sendCommand(cmd, null, progress, attribs);
    }

    public CommandResponse sendCommand(String cmd, String ... attribs) throws IOException
    {
        return sendCommand(cmd,null, null, attribs);
    }

    public SocketIO getIo() {
        return io;
    }
}
