package eu.prideno.common.utils;

public class ThreadUtils {
	/**
	 * Sleeps for the given time. An interruption ends the sleep early and keeps the thread's
	 * interrupted flag.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException ex) {
			// Restoring the flag lets callers still see the interruption and stop their own work.
			Thread.currentThread().interrupt();
		}
	}
}
