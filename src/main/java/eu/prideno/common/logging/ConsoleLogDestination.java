package eu.prideno.common.logging;

/**
 * Where {@link ConsoleLog#bind} keeps the console output.
 */
public enum ConsoleLogDestination {
	/** A {@code logs/} subfolder of the working directory */
	LogsSubfolder
}
