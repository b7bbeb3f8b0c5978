package eu.prideno.common.net.cmd.server;

import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a command from the client
 */
public class Command implements AutoCloseable {
	Connection connection;
	CommandHandler handler;
	boolean completed;
	boolean error;
	String responseText;
	String commandName;
	String commandLine;
	ByteArrayOutputStream outputStream;
	Recordset recordset;

	/**
	 * Creates a new command
	 * @param connection Client connection associated with the server
	 * @param handler The handler of this command
	 * @param cmdName Command name (the first word from the command line). For example {@code FILE}
	 * @param cmdLine Full command line. For example {@code FILE myfile}
	 */
	Command(Connection connection, CommandHandler handler, String cmdName, String cmdLine){
		this.connection = connection;
		this.handler = handler;
		commandLine = cmdLine;
		commandName = cmdName;
		// Runs from the constructor, so an overriding log() sees the connection, handler and
		// command strings set but no response or attached data yet.
		log();
	}

	/**
	 * Sends a success response back to the client
	 */
	public void sendResponse(){
		sendResponse("");
	}

	/**
	 * Sends back the specified response text
	 */
	public void sendResponse(String message){
		this.completed = true;
		this.error = false;
		this.responseText = message;
		send();
	}

	/**
	 * Sends an error response back to the client.
	 * @param message Error message. For example {@code Unexpected error}.
	 */
	public void sendError(String message){
		this.completed = true;
		this.error = true;
		this.responseText = message;
		send();
	}

	/**
	 * Sends error back to the client, described by the exception's class name and message.
	 * @param ex The exception to be passed as an error
	 */
	public void sendError(Exception ex){
		this.completed = true;
		this.error = true;
		// A null exception message is appended as the text "null".
		this.responseText = "Exception " + ex.getClass().getName() + " " + ex.getMessage();
		send();
	}

	/**
	 * Returns the output stream for the data for the multiline command
	 */
	public OutputStream getOutputStream(){
		if(recordset != null)
			throw new RuntimeException("Recordset is already attached to this command. It's impossible to send both recordset and binary data in one command.");
		if(outputStream == null)
			outputStream = new ByteArrayOutputStream();
		return outputStream;
	}

	/**
	 * Attaches recordset to the command (multiline)
	 */
	public void setRecordset(Recordset rs){
		if(outputStream != null)
			throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
		this.recordset = rs;
	}

	/**
	 * Get dynamic recordset (multiline), creating it if no recordset is attached yet
	 */
	public DynamicRecordset getRecordset(){
		if(outputStream != null)
			throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
		// A plain Recordset set through setRecordset or attachRecordset cannot be handed out here,
		// because callers expect a DynamicRecordset to fill.
		if(recordset != null && !(recordset instanceof DynamicRecordset))
			throw new RuntimeException("Recordset is already attached to this command.");
		if (recordset==null)
			recordset = new DynamicRecordset();

		return (DynamicRecordset) recordset;
	}

	/**
	 * Attaches recordset to the command
	 * @param recordset Recordset descriptor which will be sent to the client
	 */
	public void attachRecordset(Recordset recordset){
		// Unlike setRecordset, this refuses to replace a recordset that is already attached.
		if(recordset != null && this.recordset != null)
			throw new RuntimeException("Recordset is already attached to this command.");
		if(outputStream != null)
			throw new RuntimeException("Output stream is already oppened for this command. It's impossible to send both recordset and binary data in one command.");
		this.recordset = recordset;
	}

	/**
	 * Returns parent connection
	 */
	public Connection getConnection(){
		return connection;
	}

	/**
	 * Returns command handler
	 */
	public CommandHandler getHandler(){
		return handler;
	}

	/**
	 * Get the response message
	 */
	public String getResponseText(){
		return responseText;
	}

	/**
	 * Get command name. It's the first word from the command line. For example {@code FILE}.
	 */
	public String getCommandName(){
		return commandName;
	}

	/**
	 * Get the full command line. For example {@code FILE myfile.txt}
	 */
	public String getCommandLine(){
		return commandLine;
	}

	/**
	 * Sending back the response
	 */
	private void send(){
		try{
		if(error){
			connection.io.writeLine("-ERROR " + responseText);
		}else{
			// A recordset takes priority over binary data, though the attach methods keep both
			// from being set on one command.
			boolean isMultiline = outputStream != null;
			boolean isWithRecordset = recordset != null;
			if(isWithRecordset){
				connection.io.writeLine("%RSDATA " + responseText);
				connection.io.writeRecordset(recordset);
				connection.io.writeLine(".");
			}else if(isMultiline){
				// The header carries the byte count, so a body of 5 bytes with text "done" goes
				// out as "*DATA:5 done", then the raw bytes, then a line with a single dot.
				connection.io.writeLine("*DATA:" + outputStream.size() + " " + responseText);
				connection.io.writeBytes(outputStream.toByteArray());
				connection.io.writeLine(".");
			}else{
				// Only reached when there is no error, no recordset and no output stream, so it
				// always writes "+OK " followed by the response text.
				connection.io.writeLine((error?"-ERROR ":outputStream != null?"*OK ":"+OK ") + responseText);
			}
		}
		}catch(IOException ex){
			// Wrapped unchecked so the public send methods need no throws clause; callers see a
			// write failure as a RuntimeException.
			throw new RuntimeException("Command sending failure", ex);
		}
	}

	/**
	 * Logs the command. Does nothing by default; override to add logging.
	 */
	public void log(){
	}

	@Override
	public void close() throws Exception {
		// Closing a ByteArrayOutputStream has no effect on its data; the buffer stays readable.
		if(outputStream != null) outputStream.close();
	}

}
