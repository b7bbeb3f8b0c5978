/*
 * Collects named step durations into one text report and logs it at info level. Each step measures
 * the time since the previous step or restart, and the total is measured since restart.
 */
package eu.prideno.common.logging;

public final class DebugLogTimer {
	private final String name;
	private long start;
	private long last;
	private StringBuilder stringBuilder;
	public DebugLogTimer(String name) {
		this.name = name;
		restart();
	}
	public void step(String stepName) {
		long now = System.currentTimeMillis();
		stringBuilder.append("\tstep \"" + stepName + "\" was " + formatTime(now - last) + "\r\n");
		last = now;
	}
	/**
	 * Drops any earlier steps, so a new report starts from here.
	 */
	public void restart() {
		String label = name == null ? "" : " \"" + name + "\"";
		stringBuilder = new StringBuilder("Timer output" + label + "\n");
		start = System.currentTimeMillis();
		last = start;
	}
	public void stopAsInfo() {
		long now = System.currentTimeMillis();
		last = now;
		stringBuilder.append("\tTOTAL " + formatTime(now - start));
		Log.info(stringBuilder.toString());
	}
	/**
	 * Below 200 ms the raw milliseconds are shown. Otherwise the result is seconds with up to two
	 * decimals and trailing zeros dropped: 1230 gives "1.23 sec", 2500 gives "50" trimmed to "2.5
	 * sec", and 3004 gives "00", emptied, so "3.0 sec".
	 */
	private static String formatTime(long diff) {
		if(diff < 200)
			return diff + " millis";
		long rest = (diff % 1000) / 10;
		String rs;
		if (rest < 10)
			rs = "0" + rest;
		else
			rs = "" + rest;
		while(rs.endsWith("0"))
			rs = rs.substring(0, rs.length() - 1);
		if(rs.isEmpty())
			rs = "0";
		return (diff / 1000) + "." + rs + " sec";
	}
}
