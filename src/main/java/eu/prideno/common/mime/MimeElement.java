package eu.prideno.common.mime;

import eu.prideno.common.files.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One part of a multipart body; its stream ends after Content-length bytes or at the next
 * boundary.
 */
public class MimeElement { 
	private final Map<String,String> headers;
	private String name;
	private String fileName = null; 
	private String type = "text/plain"; 
	private long length = -1; 
	private InputStream stream = null; 
	private String boundary;
	private String lastLine = null;
	private MimeElement(Map<String,String> headers) { 
		this.headers = headers;
		// Content-Disposition must be present, otherwise split throws NullPointerException.
		String disp = headers.get("Content-Disposition");
		// the value starts e.g. with "form-data;...."
		String[] headerParts = disp.split( ";\\s*");
		type = headers.get("Content-Type");
		for (int i = 1; i < headerParts.length; i++) { // skip first form-data part
			String hp = headerParts[i];
			String key;
			String value;
			final int esIndex = hp.indexOf("=");
			if (esIndex < 0) {
				key = hp;
				value = null;
			} else {
				key = hp.substring(0, esIndex).trim();
				value  = hp.substring(esIndex + 1, hp.length()).trim();
			}
			// check for quotations around value, if any trim them off
			if ( value != null &&  value.startsWith("\"") &&   value.endsWith("\"") &&  value.length() >= 2)
				value = value.substring(1,   value.length() - 1);

			// assign key, value to their holders
			if ("name".equalsIgnoreCase(key))
				name = value;
			else if ("filename".equalsIgnoreCase(key))
				fileName = value; // for files
		}
		
		// if name parameter is not present in headers but filename is present, then take filename as name
		if ( (name == null || name.isEmpty()) && fileName != null && !fileName.isEmpty())
			name = fileName;

		// if no name is present at all, assign a default one
		if (name == null  || name.isEmpty())
			name = "unnamed";

		if (type == null || type.isEmpty())
			type = "text/plain";
	}
	
	/** lineEnd is the line end of the form's lines, which also precedes the boundary ending this element */
	public MimeElement(Map<String,String> headers, InputStream stream, String boundary, String lineEnd) {
		this(headers);
		// Without a length, the end of the part is found by scanning for the boundary.
		if(headers.get("Content-length") == null)
			this.stream = new BoundarySeekingInputStream(stream, boundary, lineEnd);
		else {
			try {
				// A length that is not a number ends parsing of the whole part.
				length = Long.parseLong(headers.get("Content-length"));
			} catch(Exception ex) {
				throw new UnsupportedOperationException("Body parts with malformed length are not supported yet");
			}
			this.stream = new LimitedInputStream(length, stream);
		}
			
		this.boundary = boundary;
	}

	public String getName() { return name; }
	public long getLength() { return length; }
	/*package*/ void ensureSkipped() throws IOException { 
		// Closing drains the part rather than the underlying stream, which then stands at the next
		// part.
		stream.close(); // skips all the remaining contents of the element
	}
	public boolean isFile() { return fileName != null; }
	
	/** reads the entire element into a String; note: not recommended for files' contents */
	public String getContent() throws IOException {
		return StreamUtils.readToStringUpTo(stream, Integer.MAX_VALUE);
	}
	/** the boundary line that ended this element, once it has been read */
	public String getLastLine() { return lastLine; }
	
	class LimitedInputStream extends InputStream {
		final long limit;
		final InputStream inputStream;
		long position = 0;
		public LimitedInputStream(long limit, InputStream inputStream) {
			this.limit = limit;
			this.inputStream = inputStream;
		}

		@Override
		public int read() throws IOException {
			if(position >= limit)
				return -1;
			position++;
			return inputStream.read();
		} 
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if(position >= limit) // limit reached
				return -1;
			final long maxRead = limit - position; // maximum amount of bytes to read
			if(len > maxRead)
				if(maxRead > Integer.MAX_VALUE)
					len = Integer.MAX_VALUE;
				else
					len = (int)maxRead;
			int r = inputStream.read(b, off, len);
			position += r;
			return r;
		}
		@Override
		public void close() throws IOException {
			if(position < limit)
				inputStream.skipNBytes(limit - position);
		}
	}
	
	/**
	 * Passes bytes through until lineEnd followed by the boundary is matched; that line end
	 * belongs to the delimiter, not the content. With lineEnd "\r\n" and boundary "--ab" the
	 * expectation is the 6 bytes "\r\n--ab".
	 */
	class BoundarySeekingInputStream extends InputStream {
		private int readAhead;
		private final byte[] readAheadBuffer;
		private final byte[] readAheadExpectation;
		private int readToGiveBack = 0;
		private int readGaveBack = 0;
		private final String boundary;
		private final InputStream inputStream;
		private int position = 0;
		private boolean closed = false;
		private boolean lookAgain = false;
		private final int lineEndLength;
		public BoundarySeekingInputStream(InputStream inputStream, String boundary, String lineEnd) {
			this.inputStream = inputStream;
			this.boundary = boundary;
			// Holds the whole expectation as long as lineEnd is at most 6 characters.
			readAheadBuffer = new byte[boundary.length() + 6];
			readAheadExpectation = (lineEnd + boundary).getBytes(StandardCharsets.US_ASCII);
			lineEndLength = lineEnd.length();
		}

		@Override
		public int read() throws IOException {
			if(closed)
				return -1;
			// First hand out bytes that were read ahead but turned out not to be a boundary.
			if(readToGiveBack > readGaveBack) {
				int b = Byte.toUnsignedInt(readAheadBuffer[readGaveBack++]);
				if(readGaveBack >= readToGiveBack) {
					readToGiveBack = 0;
					readGaveBack = 0;
				}
				position++;
				return b;
			}
			for (int i = 0; i < readAheadExpectation.length; i++) {
				int b; 
				if(lookAgain) {
					// read again a byte from buffer
					b = Byte.toUnsignedInt(readAheadBuffer[readAhead - 1]);
					lookAgain = false;
				} else 
					b = inputStream.read();
				if(b < 0) {
					closed = true;
					return -1;
				}
				readAhead = i + 1;
				readAheadBuffer[i] = (byte)b;
				// On a mismatch at i, byte 0 goes out now, bytes 1 to i-1 are given back next, and
				// byte i is tested again as a possible first byte. For "\r\n-x" against
				// "\r\n--ab", '\r' is returned, then '\n' and '-', and 'x' is re-examined.
				if(b != readAheadExpectation[i]) {
					readToGiveBack = readAhead - 1;
					lookAgain = i > 0;
					readGaveBack = 1;
					position++;
					return Byte.toUnsignedInt(readAheadBuffer[0]); // if read sequence does not match the boundary, give buffer away
				}
			}
			closed = true; // nothing else will be read from this boundary
			StringBuilder sb = new StringBuilder();
			// lastLine is the boundary without the line end, plus one '-' per dash on the rest of
			// the line, e.g. "--ab--" for a closing delimiter.
			sb.append(new String(readAheadBuffer, lineEndLength, readAhead - lineEndLength));
			do {
				int b = inputStream.read();
				if(b == '-')
					sb.append('-');
				// Stops at LF, so a CR before it is dropped like any other byte that is not a
				// dash.
				if(b == '\n' || b < 0)
					break;
			} while(true); 
			lastLine = sb.toString();
			return -1; // element is now fully read
		}

		@Override
		public void close() throws IOException {
			// Reads byte by byte up to the boundary, leaving the underlying stream just after the
			// boundary line.
			while (!closed)
				read();
		}
	}
	
	public InputStream getStream() { return stream; }
	public String getFileName() { return fileName; }
	public Map<String, String> getHeaders() { return headers; }
	public String getType() { return type; }
	
	public static void main(String[] args) {
		int x = 200;
		byte b = (byte)x;
		System.out.println(x);
		System.out.println(b);
	}
}
