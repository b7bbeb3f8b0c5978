/*
 * Wraps another input stream and adds up the bytes it actually delivers. The counter runs until
 * resetCounter sets it back to zero, so one instance can measure several sections one after
 * another.
 */
package eu.prideno.common.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream which counts the bytes read through it. No buffering.
 */
public class EncounteredInputStream extends InputStream {
	private final InputStream is;
	long counter;

	public EncounteredInputStream(InputStream is) {
		this.is = is;
	}

	public void resetCounter() {
		counter = 0;
	}

	@Override
	public int read() throws IOException {
		int b = is.read();
		// The end-of-stream result -1 adds nothing.
		if (b >= 0)
			counter++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = is.read(b, off, len);
		// The -1 at end of stream and a zero-byte read both leave the counter as it is.
		if (n > 0)
			counter += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return is.available();
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
