package eu.prideno.common.files;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects what is written to it as UTF-8 text.
 */
public class StringOutputStream extends ByteArrayOutputStream {
	/**
	 * Decodes all bytes written so far; a split multi-byte character decodes as replacement
	 * characters.
	 */
	public String getString() {
		return toString(StandardCharsets.UTF_8);
	}
}
