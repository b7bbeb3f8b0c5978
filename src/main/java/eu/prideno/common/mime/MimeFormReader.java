package eu.prideno.common.mime;

import eu.prideno.common.logging.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.function.Consumer;

/** Reader of multipart/form-data parts within MIME/1.0 stream.
 */
public class MimeFormReader implements AutoCloseable {

	/**
	 * Reads go straight to this stream one byte at a time, so nothing past the current line is
	 * consumed and the part body stays in the stream for MimeElement.
	 */
	final InputStream is;
	private boolean keepOpen;
	private String openingBoundary = null;
	private String closingBoundary = null;
	public static final int MAX_LINE_LENGTH = 1024; // 1KiB of storage space in a row for a single header line
	
	/** Creates form data reader using a passed stream; the boundary is taken from the first boundary line in the stream. */
	public MimeFormReader(InputStream is) {
		this(is, null, false);
	}

	/** Creates form data reader using a passed stream; the boundary is taken from the first boundary line in the stream. */
	public MimeFormReader(InputStream is, boolean keepOpen) {
		this(is, null, keepOpen);
	}

	/** Creates form data reader using a passed stream that is separated by the given boundary. */
	public MimeFormReader(InputStream is, String boundary) {
		this(is, boundary, false);
	}
	
	/**
	 * A null boundary is fixed later from the first line starting with "--". A given one is stored
	 * with its "--" prefix, and the closing form adds "--" at the end.
	 */
	public MimeFormReader(InputStream is, String boundary, boolean keepOpen) {
		this.is = is;
		this.keepOpen = keepOpen;
		this.openingBoundary = boundary == null ? null : "--" + boundary;
		this.closingBoundary = boundary == null ? null : "--" + boundary + "--";
	}
	
	/**
	 * Calls the action once per part, in stream order. Returns at end of stream or at any boundary
	 * line ending in "--". A boundary line differing from the first one throws RuntimeException.
	 */
	public void forEach(Consumer<? super MimeElement> action) throws IOException {
		boolean boundaryAlreadyRead = false;
		String line = null;
		while (true) {
			// After a part the stream already sits past the next boundary line, so that line is
			// reused instead of being read again.
			if(!boundaryAlreadyRead)
				line = readLine();
			else
				boundaryAlreadyRead = false;
			if(line != null && !line.startsWith("--")) // lines outside of the parts are skipped
				continue;
			if(line == null || line.endsWith("--")) // end of stream or closing boundary
				return;
			String boundary = line;
			// The first boundary line seen sets the boundary for the rest of the stream.
			if(openingBoundary == null) {
				openingBoundary = boundary;
				closingBoundary = boundary + "--";
			}
			else if(!openingBoundary.equals(boundary))
				throw new RuntimeException("Unrecognized boundary within the form");
			
			// Header names match ignoring case, so "content-type" and "Content-Type" share an
			// entry. A repeated header keeps its last value.
			TreeMap<String, String> headers = new TreeMap<String, String>(String::compareToIgnoreCase);
			String currentKey = "";
			String lastValue = "";
			do {
				String read = readLine();
				if(read == null)
					throw new IOException("Stream ended within the headers of a part");
				// A line that is empty or whitespace only ends the headers.
				line = read.trim();
				if(!line.isEmpty()) {
					if(Character.isWhitespace(read.charAt(0))) { // append header line if it starts with some whitespace
						lastValue = lastValue + " " + line;
						headers.put(currentKey, lastValue);
					}
					// Only ": " with the space separates a name from its value, so "Name:value" is
					// not stored.
					int sep = line.indexOf(": ");
					if(sep >= 0) {
						currentKey = line.substring(0, sep);
						lastValue = line.substring(sep + 2, line.length());
						headers.put(currentKey, lastValue);
					}
				}
				
			} while(!line.isEmpty());
			MimeElement me = new MimeElement(headers, is, openingBoundary, lastLineEnd);
			action.accept(me);
			// Moves the stream past the part even when the action read none or only some of it.
			me.ensureSkipped();
			line = me.getLastLine();
			if(line != null)
				boundaryAlreadyRead = true;
		}
	}

	/**
	 * Shared by every line read, so one reader serves one thread.
	 */
	byte[] lineBuffer = new byte[MAX_LINE_LENGTH]; // up to 1KiB
	String lastLineEnd = "\r\n";
	/** Line is read byte by byte, not buffered from the stream! */
	private String readLine() throws IOException {
		int off = 0;
		do {
			// The limit counts the line end too: 1022 characters plus "\r\n" fit, 1023 plus "\r\n"
			// throw.
			if(off >= lineBuffer.length)
				throw new IOException("Line exceeds " + MAX_LINE_LENGTH + " bytes");
			int read = is.read(lineBuffer, off, 1);
			if(read < 0)
				if(off == 0)
					return null;
				else
					break;
			off += read;
		} while(off == 0 || lineBuffer[off - 1] != '\n');
		int skipBytes = 0; // a last line without a line end keeps all its bytes
		// Records whether the line ended in "\r\n" or "\n". A line without an end leaves the
		// previous value.
		if(off >= 2 && lineBuffer[off - 2] == '\r' && lineBuffer[off - 1] == '\n') {
			skipBytes = 2;
			lastLineEnd = "\r\n";
		} else if(lineBuffer[off - 1] == '\n') {
			skipBytes = 1;
			lastLineEnd = "\n";
		}
		return new String(lineBuffer, 0, off - skipBytes, StandardCharsets.US_ASCII);
	}
	private String readLineData() throws IOException {
		int off = 0;
		do {
			if(off >= lineBuffer.length)
				throw new IOException("Line exceeds " + MAX_LINE_LENGTH + " bytes");
			int read = is.read(lineBuffer, off, 1);
			if(read < 0)
				if(off == 0)
					return null;
				else
					break;
			off += read;
		} while(off == 0 || lineBuffer[off - 1] != '\n');
		int skipBytes = 0; // a last line without a line end keeps all its bytes
		if(off >= 2 && lineBuffer[off - 2] == '\r' && lineBuffer[off - 1] == '\n') {
			skipBytes = 2;
			lastLineEnd = "\r\n";
		} else if(lineBuffer[off - 1] == '\n') {
			skipBytes = 1;
			lastLineEnd = "\n";
		}
		return new String(lineBuffer, 0, off - skipBytes, StandardCharsets.US_ASCII);
	}
	@Override
	public void close() throws Exception { if(!keepOpen) is.close(); }
	public static void main(String[] args) throws FileNotFoundException {
		MimeFormReader mfr = new MimeFormReader(new FileInputStream("D:\\projects\\sample-repo\\req.txt"));
		try {
			mfr.forEach(elem -> {
				System.out.println(elem.getName() + " size: " + elem.getLength());
			});
		} catch (IOException ex) {
			Log.error(ex);
		}
	}
}
