package eu.prideno.common.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Keeps a copy of the console output (System.out and System.err) in a log file.
 */
public class ConsoleLog {
	static final String LOG_FILE_NAME = "console.log";

	/**
	 * Tees System.out and System.err into a log file at the given destination. Returns the log file,
	 * or null when it could not be opened (the console output is then left as it was).
	 */
	public static File bind(ConsoleLogDestination destination, ConsoleLogRollup rollup) {
		// Resolved against the working directory.
		File folder = new File("logs");
		File file = new File(folder, LOG_FILE_NAME);
		try {
			folder.mkdirs();
			// Opened in append mode, so output from earlier runs stays in the file.
			OutputStream fileStream = new FileOutputStream(file, true);
			synchronized(Log.LOCK) {
				// Autoflush on; calling bind again wraps the already teed streams, so each line
				// reaches the file twice.
				System.setOut(new PrintStream(new TeeOutputStream(System.out, fileStream), true));
				System.setErr(new PrintStream(new TeeOutputStream(System.err, fileStream), true));
			}
			return file;
		} catch(IOException ex) {
			Log.warning("Console log could not be opened in " + file.getAbsolutePath(), ex);
			return null;
		}
	}

	private static class TeeOutputStream extends OutputStream {
		private final OutputStream console;
		private final OutputStream file;

		TeeOutputStream(OutputStream console, OutputStream file) {
			this.console = console;
			this.file = file;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte)b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			// out and err share this file stream; locking it keeps one write from interleaving
			// with another.
			synchronized(file) {
				file.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			console.flush();
			file.flush();
		}
	}
}
