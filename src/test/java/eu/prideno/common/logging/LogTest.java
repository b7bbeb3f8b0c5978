/*
 * Checks Log level filtering, colour markers and DebugLogTimer output by capturing System.out
 * in-process, then runs this class's main in a child JVM to check that ConsoleLog.bind keeps both
 * stdout and stderr in logs/console.log under the working directory.
 */
package eu.prideno.common.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {
    @Test
    void levelsDropLowerLinesAndTimerReportsSteps() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so every line is in the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            Log.setLogLevel(LogLevel.WARNING);
            Log.info("hidden-info");
            Log.warning("shown-warning");
            Log.error("shown-error");
            Log.setLogLevel(LogLevel.DEBUG);
            DebugLogTimer timer = new DebugLogTimer("t1");
            timer.step("first");
            timer.stopAsInfo();
        } finally {
            System.setOut(out);
            // Restored so later tests see the default out and level.
            Log.setLogLevel(LogLevel.DEBUG);
        }
        String text = buf.toString();
        assertFalse(text.contains("hidden-info"));
        // The level name is followed by Log.RESET, a space, Log.MAROON and the text.
        assertTrue(text.contains("WARNING" + Log.RESET + " " + Log.MAROON + "shown-warning"));
        assertTrue(text.contains("shown-error"));
        assertTrue(text.contains("Timer output \"t1\"") && text.contains("step \"first\" was") && text.contains("TOTAL"));
    }

    /** Run in a child JVM by the test below, with the working directory it is given. */
    public static void main(String[] args) {
        ConsoleLog.bind(ConsoleLogDestination.LogsSubfolder, ConsoleLogRollup.None);
        Log.info("to-the-log");
        System.err.println("err-line");
    }

    @Test
    void consoleLogBindKeepsOutputInLogsFolder(@TempDir File dir) throws Exception {
        // Uses the running JVM's java binary, not the one on the PATH.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LogTest.class.getName())
                .directory(dir).redirectErrorStream(true).start();
        // Read fully before waitFor so the child cannot block on a full output pipe.
        String console = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), console);
        assertTrue(console.contains("to-the-log"));
        String logged = Files.readString(new File(dir, "logs/console.log").toPath());
        // err-line shows that stderr is kept in the log file as well as stdout.
        assertTrue(logged.contains("to-the-log") && logged.contains("err-line"), logged);
    }
}
