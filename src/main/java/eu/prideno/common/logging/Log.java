/*
 * Static console logger that prefixes each message with an optional context tag and its level
 * name, colours it with ANSI codes, and drops it when it is below the configured level. Exception
 * messages carry a shortened stack trace. A separate converter turns the same ANSI codes into HTML
 * spans. Configuration changes and output share one static lock.
 */
package eu.prideno.common.logging;

public class Log {
	// for text editors that can handle ANSI escape codes
	@SuppressWarnings("unused")
	public static final String RED = (char)27 + "[31;1m";
	@SuppressWarnings("unused")
	public static final String MAROON = (char)27 + "[31m";
	@SuppressWarnings("unused")
	public static final String GREEN = (char)27 + "[32;1;2m";
	@SuppressWarnings("unused")
	public static final String BLUE = (char)27 + "[34m";
	@SuppressWarnings("unused")
	public static final String MAGENTA = (char)27 + "[35m";
	@SuppressWarnings("unused")
	public static final String VIOLET = (char)27 + "[35;1;2m";
	@SuppressWarnings("unused")
	public static final String CYAN = (char)27 + "[36;1;2m";
	@SuppressWarnings("unused")
	public static final String YELLOW = (char)27 + "[33;1;2m";
	/**
	 * The HTML converter maps this code to a closing span.
	 */
	public static final String RESET = (char)27 + "[0m";
	@SuppressWarnings("unused")
	public static String replaceAnsiEscapeToHtml(String line) {
		// Counts opened colour spans. Each distinct colour counts once even if it occurs several
		// times, because replace swaps every occurrence.
		int spans = 0;
		if(line.contains((char)27 + "["))
		{
			if(line.contains(RED)) {
				line = line.replace(RED, "<span class=\"log-ansi-red\">");
				spans++;
			}
			if(line.contains(MAROON)) {
				line = line.replace(MAROON, "<span class=\"log-ansi-maroon\">");
				spans++;
			}
			if(line.contains(GREEN)) {
				line = line.replace(GREEN, "<span class=\"log-ansi-green\">");
				spans++;
			}
			if(line.contains(BLUE)) {
				line = line.replace(BLUE, "<span class=\"log-ansi-blue\">");
				spans++;
			}
			if(line.contains(MAGENTA)) {
				line = line.replace(MAGENTA, "<span class=\"log-ansi-magenta\">");
				spans++;
			}
			if(line.contains(VIOLET)) {
				line = line.replace(VIOLET, "<span class=\"log-ansi-violet\">");
				spans++;
			}
			if(line.contains(CYAN)) {
				line = line.replace(CYAN, "<span class=\"log-ansi-cyan\">");
				spans++;
			}
			if(line.contains(YELLOW)) {
				line = line.replace(YELLOW, "<span class=\"log-ansi-yellow\">");
				spans++;
			}
			if(line.contains(RESET)) {
				// Every RESET becomes a closing tag only if some colour was found. The counter
				// drops by one however many resets were replaced, and the loop below appends a
				// closing tag for each span still counted. For example, RED text RESET gives one
				// open and one close, with nothing appended.
				if(spans > 0)
					line = line.replace(RESET, "</span>");
				else
					line = line.replace(RESET, "");
				spans--;
			}
			for(int i = 0; i < spans; i++)
				line += "</span>";
		}
		return line;
	}
	/**
	 * Guards the settings and console output; log and logLine take it, so each message is printed
	 * whole.
	 */
	final static Object LOCK = new Object();
	static LogLevel logLevel = LogLevel.DEBUG;
	static String processName = "";
	static String contextString = null;
	public static LogLevel getLogLevel() { return logLevel; }
	public static void setLogLevel(LogLevel logLevel) { synchronized(LOCK){
		Log.logLevel = logLevel;
		// Calling info while LOCK is held works because Java monitors are reentrant: logLine and
		// log take the same lock again on this thread.
		Log.info("Log level set to " + logLevel.name());
	}}
	public static void setContextString(String contextString) { synchronized(LOCK){ Log.contextString = contextString; } }
	public static String getProcessName() { synchronized(LOCK){ return Log.processName; }}
	public static void setProcessName(String processName) { synchronized(LOCK){ Log.processName = processName; }}
	
	private static void log(String s) {synchronized(LOCK){
		System.out.println(s);
	}}

	public static void important(String s) { logLine( RED + s + RESET, LogLevel.IMPORTANT); }

	public static void error(String s) { 
		logLine( RED + s + RESET, LogLevel.ERROR); 
	}

	public static void error(Exception ex) {
		logLine(getExceptionText(ex, LogLevel.ERROR), LogLevel.ERROR);
	}

	public static void warning(Exception ex) {
		logLine(getExceptionText(ex, LogLevel.WARNING), LogLevel.WARNING);
	}

	private static String getExceptionText(Exception ex, LogLevel level) {
		// Begins with the exception's simple class name and message, coloured by level, and then
		// adds frames one per line.
		String text = getLevelAnsi(level) + ex.getClass().getSimpleName() + " " + ex.getMessage() + RESET;
		try {
			int i = 0;
			int cnt = 0;
			StackTraceElement[] elems = ex.getStackTrace();
			// Stops after five counted frames or at the end of the trace, so frames that never
			// raise the count do not limit the output.
			while(cnt < 5 && i < elems.length) {
				StackTraceElement elem = elems[i++];
				// Networking, security, reflection and logging-package frames are left out
				// entirely and do not count.
				if( elem == null // just in case
						|| elem.getClassName() == null 
						|| elem.getClassName().startsWith("java.net")
						|| elem.getClassName().startsWith("sun.net")
						|| elem.getClassName().startsWith("sun.security")
						|| elem.getClassName().startsWith("sun.reflect")
						|| elem.getClassName().startsWith("java.lang.reflect")
						|| elem.getClassName().contains("eu.prideno.common.logging")
						|| elem.getClassName().contains("java.lang.Thread") && elem.getMethodName().contains("getStackTrace")
				)
					continue;
				// only application frames outside the common library count towards the limit
				if((elem.getClassName().contains("eu.prideno") || elem.getClassName().contains("dgs."))
						&& !elem.getClassName().contains("eu.prideno.common")
						&& !elem.getClassName().contains("dgs.common"))
					cnt++;
				text +="\n\tat " + elem.getClassName() + "." + elem.getMethodName() + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
			}
		} catch(Exception ex2) {
			// Any failure while walking the trace keeps the text gathered so far and marks the
			// trace as incomplete.
			text += "\n\tat <error occured while reading stack trace>";
		}
		return text;
	}

	public static void error(String message, Exception causedBy) {
		logLine(RED + message + RESET + "\n\tcaused by " + getExceptionText(causedBy, LogLevel.ERROR) + "}", LogLevel.ERROR);
	}

	public static void warning(String message, Exception causedBy) {
		logLine(MAROON + message + RESET + "\n\tcaused by " + getExceptionText(causedBy, LogLevel.WARNING) + "}" , LogLevel.WARNING);
	}

	public static void warning(String s) { logLine(MAROON + s + RESET, LogLevel.WARNING); }

	public static void debug(String s) { logLine(s, LogLevel.DEBUG); }
	
	public static void info(String s) { logLine(s, LogLevel.INFO); }
	
	private static void logLine(String s, LogLevel level) {
		// The level check runs before the lock is taken, so dropped messages never wait on it.
		if(logLevel.ordinal() > level.ordinal()) // a lesser order means more verbose
			return;
		synchronized(LOCK) {
			String ctx = "";
			if(contextString != null)
				ctx = "[" + contextString + "] ";
			// The prefix order is the context tag in brackets, the coloured level name, a reset,
			// and then the message.
			log(ctx + getLevelAnsi(level) + level + RESET + " " + s);
		}
	}

	private static String getLevelAnsi(LogLevel level) {
		// IMPORTANT and ERROR share red and WARNING uses maroon; INFO, DEBUG and any other level
		// get no colour.
		switch(level) {
		case IMPORTANT:
		case ERROR:
			return RED;
		case WARNING:
			return MAROON;
		case INFO:
		case DEBUG:
		default:
			return "";
		}
	}
}
