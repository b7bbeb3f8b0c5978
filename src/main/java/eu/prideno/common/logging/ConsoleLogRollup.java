package eu.prideno.common.logging;

/**
 * How often {@link ConsoleLog#bind} starts a new log file.
 */
public enum ConsoleLogRollup {
	/** One file, never rolled up */
	None
}
