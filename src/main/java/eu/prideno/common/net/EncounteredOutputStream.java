/*
 * Wraps another output stream and counts each byte passed to it. Code in the same package can read
 * the counter and set it back to zero with resetCounter between sections.
 */
package eu.prideno.common.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream which counts the bytes written through it. No buffering.
 */
public class EncounteredOutputStream extends OutputStream {
	private final OutputStream os;
	long counter;

	public EncounteredOutputStream(OutputStream os) {
		this.os = os;
	}

	public void resetCounter() {
		counter = 0;
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);
		// The count grows only after the write returns, so a write that throws adds nothing.
		counter++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		os.write(b, off, len);
		// The full len is added because the wrapped write either takes the whole slice or throws.
		counter += len;
	}

	@Override
	public void flush() throws IOException {
		os.flush();
	}

	@Override
	public void close() throws IOException {
		os.close();
	}
}
