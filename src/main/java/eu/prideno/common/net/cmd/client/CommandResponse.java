/*
 * Parses one server reply and classifies it. The reply is a status line with a code and a message,
 * optionally followed by a byte block ("*DATA") or a recordset ("%RSDATA"), each closed by a "."
 * line. The isValid methods test which kind arrived. The check methods throw CommandClientError,
 * first for a failed reply and then for the wrong kind.
 */
package eu.prideno.common.net.cmd.client;

import eu.prideno.common.net.DownloadProgress;
import eu.prideno.common.net.SocketIO;
import eu.prideno.common.sdb.Recordset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommandResponse {
    private Recordset recordset;
    private ByteArrayInputStream inputStream;
    private boolean ok;
    private String message;
    private String code;

    public boolean isValidRecordsetResponse()
    {
        return ok&(recordset!=null)&(inputStream==null);
    }
    public boolean isValidDataResponse()
    {
        return ok&(inputStream!=null)&(recordset==null);
    }

    public boolean isValidResponse() {
        return ok&(inputStream==null)&(recordset==null);
    }

    public void checkIfValidRecordsetResponse()
    {
        throwKnownErrors();
        if (!isValidRecordsetResponse())
            throw new CommandClientError("Response is not a valid recordset");
    }

    public void checkIfValidDataResponse() {
        throwKnownErrors();
        if (!isValidDataResponse())
            throw new CommandClientError("Response is not a valid data stream");
    }

    public void checkIfValidResponse() {
        throwKnownErrors();
        if (!isValidResponse())
            throw new CommandClientError("Response is not a valid");
    }

    /**
     * For a "-ERROR Not found" reply the code is "-ERROR", so this throws "Command -error: Not
     * found".
     */
    public void throwKnownErrors() {
        if(message==null)
            message="<null>";
        if (!ok)
            throw new CommandClientError("Command "+code.toLowerCase()+": "+message);
    }

    void read(SocketIO io, DownloadProgress progress) throws IOException {
        // The code is everything before the first space and the message is the rest; at this point
        // only a code starting with "+" counts as success.
        String ln=io.readLine();
        int si=ln.indexOf(" ");
        code=ln.substring(0,si);
        message=ln.substring(si+1);
        ok=false;
        if (code.startsWith("+"))
            ok=true;
        if (code.startsWith("*DATA"))
        {
            // "*DATA:5 hello" gives the code "*DATA" and a length of 5, and all 5 bytes are read
            // into memory before the closing line.
            String[] rcs=code.split(":");
            code=rcs[0];
            int len=Integer.parseInt(rcs[1]);
            byte[] buffer=new byte[len];
            io.readBytes(buffer,len, progress);
            inputStream=new ByteArrayInputStream(buffer);
            // Both payload kinds count as successful only if the line after the payload is exactly
            // ".".
            ok=io.readLine().equals(".");
        }
        if (code.startsWith("%RSDATA"))
        {
            recordset=io.readRecordset(progress);
            ok=io.readLine().equals(".");
        }
    }

    public Recordset getRecordset() {
        return recordset;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
