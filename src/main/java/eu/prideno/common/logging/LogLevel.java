package eu.prideno.common.logging;

/**
 * Log levels, from the most verbose to the least; Log drops a line whose level is below the set one.
 */
public enum LogLevel {
	/**
	 * Declaration order is the rank; inserting a level shifts every later one.
	 */
	DEBUG,
	INFO,
	WARNING,
	ERROR,
	IMPORTANT
}
