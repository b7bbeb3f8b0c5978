package eu.prideno.common.net.cmd.server;

import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Command implements AutoCloseable {
    transient Connection connection;
    transient CommandHandler handler;
    boolean completed;
    boolean error;
    String responseText;
    String commandName;
    String commandLine;
    transient ByteArrayOutputStream outputStream;
    transient Recordset recordset;

    Command(Connection connection, CommandHandler handler, String cmdName, String cmdLine) {
        this.connection = connection;
        this.handler = handler;
        commandLine = cmdLine;
        commandName = cmdName;
        log();
    }

    public void sendResponse() {
        sendResponse("");
    }

    public void sendResponse(String message) {
        completed = true;
        error = false;
        responseText = message;
        send();
    }

    public void sendError(String message) {
        completed = true;
        error = true;
        responseText = message;
        send();
    }

    public void sendError(Exception ex) {
        completed = true;
        error = true;
        responseText = "Exception " + ex.getClass().getName() + " " + ex.getMessage();
        send();
    }

    public OutputStream getOutputStream() {
        if (recordset != null)
            throw new RuntimeException("Recordset is already attached to this command. It's impossible to send both recordset and binary data in one command.");
        if (outputStream == null)
            outputStream = new ByteArrayOutputStream();
        return outputStream;
    }

    public void setRecordset(Recordset rs) {
        if (outputStream != null)
            throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
        recordset = rs;
    }

    public DynamicRecordset getRecordset() {
        if (outputStream != null)
            throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
        if (recordset != null && !(recordset instanceof DynamicRecordset))
            throw new RuntimeException("Recordset is already attached to this command.");
        if (recordset == null)
            recordset = new DynamicRecordset();
        return (DynamicRecordset) recordset;
    }

    public void attachRecordset(Recordset recordset) {
        if (recordset != null && this.recordset != null)
            throw new RuntimeException("Recordset is already attached to this command.");
        if (outputStream != null)
            throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
        this.recordset = recordset;
    }


    public Connection getConnection() {
        return connection;
    }

    public CommandHandler getHandler() {
        return handler;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getCommandLine() {
        return commandLine;
    }


    private void send() {
        try {
            if (error) {
                connection.io.writeLine("-ERROR " + responseText);
            } else {

                boolean isMultiline = (outputStream != null);
                boolean isWithRecordset = (recordset != null);

                if (isWithRecordset) {
                    connection.io.writeLine("%RSDATA " + responseText);
                    connection.io.writeRecordset(recordset);
                    connection.io.writeLine(".");
                } else if (isMultiline) {
                    connection.io.writeLine("*DATA:" + outputStream.size() + " " + responseText);
                    connection.io.writeBytes(outputStream.toByteArray());
                    connection.io.writeLine(".");
                } else {
                    connection.io.writeLine((error ? "-ERROR " : (outputStream != null) ? "*OK " : "+OK ") + responseText);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException("Command sending failure", ex);
        }

    }

    @Override
    public void close() throws Exception {
        if (outputStream != null)
            outputStream.close();
    }

    public void log() {
    }

}
