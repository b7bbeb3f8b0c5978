/*
 * Frames values on a socket for both ends of a connection: CR LF terminated lines, fixed-size
 * integers, length-prefixed UTF-8 strings, length-prefixed file contents and whole recordsets,
 * each writer paired with a reader that consumes exactly the bytes it produced. All traffic passes
 * through the two counting stream wrappers, which the byte counters report on. Peers must agree on
 * the byte order given to the constructor, since the 16- and 48-bit forms follow it while the 32-
 * and 64-bit forms are always little-endian. main runs a loopback round-trip test of the integer
 * forms.
 */
package eu.prideno.common.net;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.StaticRecordset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/***
 * Provides communication over socket between client and server. 
 * Can be wrapped over TCP/IP connection and may be used on both sides of connection.
 * Provides logging features during development.
 *
 */
public class SocketIO implements AutoCloseable{
	/* ================
		STATIC METHODS AND FIELDS
	================*/
	private static boolean debugOutput = false;
	
	/**
	 * Turns on or off the textual protocol logging.
	 */
	public static void setDebugOutput(boolean flag){
		debugOutput = flag;
	}
	
	
	/**
	 * Method resets the byte counters.
	 */
	public void resetCounters(){
		outputStream.resetCounter();
		inputStream.resetCounter();
	}
	
	/**
	 * Method returns the amount of downloaded data
	 */
	public long getDownloadedBytes(){
		return inputStream.counter;
	}
	
	/**
	 * Method returns the amount of uploaded data
	 */
	public long getUploadedBytes(){
		return outputStream.counter;
	}
	
	
	/* ================
		PRIVATE AND INSTANCE FIELDS
	================*/
	
	Socket socket;
	public EncounteredOutputStream outputStream;
	public EncounteredInputStream inputStream;
	
	/**
	 * Static so the connecting thread in main can hand its socket back; main reads it only after
	 * joining that thread.
	 */
	static Socket testSocket;

	/**
	 * Reads the data from socket until CrNl sequence has been reached. Returns the string
	 * without these sequence characters.
	 */
	public String readLine() throws IOException{
		// Reads one byte at a time so nothing after the newline is taken from the stream, and
		// decodes UTF-8 only at the end so multi-byte characters stay intact.
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
			while(true){
				int lastByte = inputStream.read();

				if(lastByte < 0){
					throw new RuntimeException("End of stream reached. Disconnected?");
				}

				// CR and LF are dropped wherever they appear, so a bare CR inside the line
				// vanishes and a lone LF without CR still ends the line.
				if(lastByte != 10 && lastByte != 13){
					baos.write(lastByte);
				}
				// the line ends at the Nl of CrNl, so nothing of it is left before a following payload
				if(lastByte == 10){
					break;
				}

			}
			String res = new String(baos.toByteArray(),"UTF-8");
			if(debugOutput){
				Log.debug("< "+ res.replace("\n\r",""));
			}
			return res;
		}
		
	}

	/**
	 * Writes the string followed by terminating CrNl sequence. Remark: NullPointerException is thrown
	 * if string is null.
	 */
	public void writeLine(String string) throws IOException{
		// Embedded CR and LF are removed first, since either would end the line early on the
		// reading side.
		String res = string.replace("\n","").replace("\r","");
		if(debugOutput)
			Log.debug("> "+res);
		outputStream.write(res.concat("\r\n").getBytes("UTF-8"));
	}

	/**
	 * This method will put len bytes from the incoming socket stream into the supplied
	 * array, starting at index 0. It will wait until all the data is received.
	 */
	public void readBytes(byte[] b, int len) throws IOException{
		readBytes(b,len,null);
	}

	/**
	 * This method will put len bytes from the incoming socket stream into the supplied
	 * array, starting at index 0. It will wait until all the data is received.
	 */
	public void readBytes(byte[] b, int len, DownloadProgress progress) throws IOException{
		int pos = 0;
		while(pos < len){
			if(progress!=null){
				// Progress is reported in thousandths before each chunk, e.g. 20480 of 81920 bytes
				// read gives 250; the final 1000 follows the loop.
				progress.progress((int)(pos*1000.0/len));
			}
			// Each read asks for at most 40960 bytes and may return fewer, so the loop repeats
			// until len bytes have arrived.
			int bytesRead = inputStream.read(b, pos, len-pos>40960?40960:len-pos);
			pos = pos + bytesRead;
			if(bytesRead < 0)
				throw new RuntimeException("End of stream reached. Disconnected?");
		}
		if(progress!=null){
			progress.progress(1000);
		}

	}

	private final ByteOrder byteOrder;

	/**
	 * The buffers ending in r are used only by the read methods and those ending in w only by the
	 * write methods; all are allocated once and reused, so overlapping reads, or overlapping
	 * writes, from several threads would mix their bytes.
	 */
	private final ByteBuffer intArr2r;
	private final ByteBuffer intArr6r;
	private final byte[] intArr4r;
	private final byte[] intArr8r;

	private final ByteBuffer intArr2w;
	private final ByteBuffer intArr6w;
	private final byte[] intArr4w;
	private final byte[] intArr8w;
	
	/**
	 * Assembles the four bytes as little-endian whatever byteOrder says, e.g. bytes 01 00 00 80
	 * give 0x80000001, a negative int, because the top shift sets the sign bit directly.
	 */
	public int readInt() throws IOException {
		readBytes(intArr4r, 4);
		return	Byte.toUnsignedInt(intArr4r[0]) | 
				Byte.toUnsignedInt(intArr4r[1]) << 8 | 
				Byte.toUnsignedInt(intArr4r[2]) << 16 | 
				Byte.toUnsignedInt(intArr4r[3]) << 24;
	}

	/**
	 * clear resets the position to zero so getShort decodes the two bytes just read, using the
	 * buffer's byte order and sign.
	 */
	public int readInt16() throws IOException {
		readBytes(intArr2r.array(), 2);
		intArr2r.clear();
		return intArr2r.getShort();
	}

	/**
	 * The six bytes land in an eight-byte buffer, and the two spare bytes are filled with the sign
	 * of the top byte so getLong returns a correctly signed value.
	 */
	public long readInt48() throws IOException {
		byte[] b = intArr6r.array();
		readBytes(b, 6);
		// In little-endian the most significant byte is b[5], so bytes 6 and 7 copy its sign; six
		// 0xFF bytes become eight and decode as -1.
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			if(b[5] < 0) {
				b[6] = (byte)0xff;
				b[7] = (byte)0xff;
			}else {
				b[6] = 0;
				b[7] = 0;
			}
		}else {
			// In big-endian the bytes move up by two, copying from the top down so none is
			// overwritten before it moves, leaving b[0] and b[1] for the sign taken from b[2].
			for (int i = 5;i>=0;i--) {
				b[i+2] = b[i];
			}
			if(b[2] < 0) {
				b[1] = (byte)0xff;
				b[0] = (byte)0xff;
			}else {
				b[1] = 0;
				b[0] = 0;
			}
		}

		intArr6r.clear();
		return intArr6r.getLong();
	}
	
	/**
	 * Same little-endian assembly as readInt over eight bytes; Byte.toUnsignedLong stops each byte
	 * spreading its sign into the higher bits.
	 */
	public long readLong() throws IOException {
		readBytes(intArr8r, 8);
		return	Byte.toUnsignedLong(intArr8r[0]) | 
				Byte.toUnsignedLong(intArr8r[1]) << 8 | 
				Byte.toUnsignedLong(intArr8r[2]) << 16 | 
				Byte.toUnsignedLong(intArr8r[3]) << 24 |
				Byte.toUnsignedLong(intArr8r[4]) << 32 | 
				Byte.toUnsignedLong(intArr8r[5]) << 40 | 
				Byte.toUnsignedLong(intArr8r[6]) << 48 | 
				Byte.toUnsignedLong(intArr8r[7]) << 56;  
	}
	
	/**
	 * Stores the incoming byte sequence to the file
	 */
	public void readFile(java.io.File file) throws java.io.IOException{
		// The long length prefix matches what writeStream sends and is passed on to
		// StreamUtils.copyStream; the target file is created or overwritten.
		long length = readLong();
		try(java.io.FileOutputStream fos = new java.io.FileOutputStream(file)){
			StreamUtils.copyStream(inputStream, fos, length);
		}
	}
	
	
	/**
	 * Stores the lowest byte first; the arithmetic shift does no harm because each step masks with
	 * 0xFF, e.g. -1 becomes FF FF FF FF.
	 */
	public void writeInt(int value) throws IOException {
		 intArr4w[0] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr4w[1] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr4w[2] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr4w[3] = (byte)(value & 0xFF);
		 writeBytes(intArr4w);
	}

	/**
	 * putLong stores all eight bytes in the chosen order and only the six low-order ones are sent:
	 * indexes 0 to 5 for little-endian, 2 to 7 for big-endian. The two high bytes are dropped, so
	 * only values in the signed 48-bit range come back unchanged from readInt48.
	 */
	public void writeInt48(long value) throws IOException {
		intArr6w.clear();
		intArr6w.putLong(value);
		if(byteOrder == ByteOrder.LITTLE_ENDIAN)
			writeBytes(intArr6w.array(), 0, 6);
		else
			writeBytes(intArr6w.array(), 2, 6);
	}

	/**
	 * The cast keeps the low 16 bits, so values outside the short range come back changed, e.g.
	 * 65535 reads as -1.
	 */
	public void writeInt16(int value) throws IOException {
		intArr2w.clear();
		intArr2w.putShort((short)value);
		writeBytes(intArr2w.array(), 0, 2);
	}

	public void writeLong(long value) throws java.io.IOException{
		 intArr8w[0] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[1] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[2] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[3] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[4] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[5] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[6] = (byte)(value & 0xFF);
		 value = value >>	8;
		 intArr8w[7] = (byte)(value & 0xFF);
		 writeBytes(intArr8w);
	}

	
	/* ================
	STRING IO
	================*/
	
	public final String readString() throws IOException{
		// No length limit applies here; readString(int) takes the cap.
		return readString(Integer.MAX_VALUE);
	}

	/**
	 * The four-byte little-endian length is checked before any buffer is allocated, so a negative
	 * or over-limit length fails with IOException after only the prefix is consumed.
	 */
	public String readString(int maximumLength) throws IOException{
		int sLen = readInt();
		if(sLen < 0)
			throw new IOException("Invalid string length");
		if(sLen > maximumLength)
			throw new IOException("Maximum string length exceeded");
		// Lengths up to 40960 are read into one exact-size buffer; larger ones pass through a
		// fixed 40960-byte chunk, e.g. 100000 bytes arrive as 40960, 40960 and 18080.
		if(sLen <= 40960){
			byte[] buffer = new byte[sLen];
			readBytes(buffer,sLen);
			return new String(buffer, "UTF-8");
		}
		byte[] chunk = new byte[40960];
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk.length)){
			int remaining = sLen;
			while(remaining > 0){
				int n = Math.min(remaining, chunk.length);
				readBytes(chunk, n);
				baos.write(chunk, 0, n);
				remaining = remaining - n;
			}
			return new String(baos.toByteArray(), "UTF-8");
		}
	}

	/**
	 * Null is sent as the empty string, so the reader gets "" rather than null; the prefix counts
	 * UTF-8 bytes, not characters.
	 */
	public void writeString(String str) throws IOException{
		if(str==null)
			str = "";
		byte[] buffer = str.getBytes("UTF-8");
		writeInt(buffer.length);
		writeBytes(buffer);
	}
	
	/**
	 * Reads the layout writeRecordset produces: a header int, maybe a column count, row count,
	 * meta string, name and type per column, then values row by row, returned as a StaticRecordset
	 * indexed column first.
	 */
	public Recordset readRecordset(DownloadProgress progress) throws IOException{
		int firstValue = readInt();
		int typeVersion;
		int columns;
		// A first value below 65536 is an older header that is itself the column count, with every
		// field a string; otherwise it is the version plus 65536, e.g. 65538 means version 2 and
		// the column count follows.
		if(firstValue < 65536){
			columns = firstValue;
			typeVersion = 1;
		}else{
			typeVersion = firstValue - 65536;
			columns = readInt();
		}
		int rows = readInt();
		if(columns < 0 || rows < 0)
			throw new IOException("Invalid recordset dimensions");

		String meta = readString();
		
		List<RecordsetField> fieldList = new ArrayList<>();
		
		for(int c=0;c<columns;c++){
			String fieldName = readString();
			RecordsetFieldType type = RecordsetFieldType.StringField;
			// Enum valueOf throws IllegalArgumentException if the peer sends a type name this side
			// does not define.
			if(typeVersion >= 2)
				type = RecordsetFieldType.valueOf(readString());
			fieldList.add(new RecordsetField(c, fieldName, type));
		}
		RecordsetField[] fields = fieldList.toArray(new RecordsetField[0]);
		List<String[]> rowList = new ArrayList<>();
		// With no columns no values are sent, so the row loop is skipped even when rows is
		// positive.
		if(columns > 0){
			for(int r=0;r<rows;r++){
				if(progress!=null){
					progress.progress((int)(1000.0*r/rows));
				}
				String[] row = new String[columns];
				for(int c=0;c<columns;c++){
					row[c] = readString();
				}
				rowList.add(row);
			}
		}
		if(progress!=null){
			progress.progress(1000);
		}
		
		// Rows are transposed into one array per column; indexing rowList.get(r)[c] holds because
		// every row has exactly columns entries.
		String[][] data = new String[columns][];
		for(int c=0;c<columns;c++){
			data[c] = new String[rows];
			for(int r=0;r<rows;r++){
				data[c][r] = rowList.get(r)[c];
			}
		}
		
		return new StaticRecordset(fields,data,meta);
	}
	
	public Recordset readRecordset() throws IOException{
		return readRecordset(null);
	}
	
	/**
	 * Always writes the version 2 header, 65538, so readers also receive field types; the
	 * recordset's cursor is moved to the first row and ends past the last.
	 */
	public void writeRecordset(Recordset rs) throws IOException{
		int typeVersion = 2;
		writeInt(typeVersion + 65536);
		
		int cc = rs.getFieldCount();
		int rc = rs.getRowCount();
		writeInt(cc);
		writeInt(rc);
		writeString(rs.getMeta());
		for(int c=0;c<cc;c++){
			writeString(rs.getField(c).getName());
			writeString(rs.getField(c).getFieldType().name());
		}
		rs.first();
		for(int r=0;r<rc;r++){
			for(int c=0;c<cc;c++){
				// getValue reads the current row, which the next call then advances; null values
				// go out as "".
				writeString(rs.getValue(c));
			}
			rs.next();
		}
		
	}
	
	/* ================
	PUBLIC API
	================*/
	
	/**
	 * Default constructor used in both, client and server code sections.
	 */
	public SocketIO(Socket socket) throws IOException{
		this(socket, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The scratch buffers are allocated once here and carry the chosen byte order for every 16-
	 * and 48-bit call.
	 */
	public SocketIO(Socket socket, ByteOrder byteOrder) throws IOException{
		this.socket = socket;
		this.byteOrder = byteOrder;
		outputStream = new EncounteredOutputStream(socket.getOutputStream());
		inputStream = new EncounteredInputStream(socket.getInputStream());

		intArr2r = ByteBuffer.allocate(2).order(byteOrder);
		// Eight bytes rather than six so getLong and putLong work on a full long, the two extra
		// bytes holding the sign or being dropped.
		intArr6r = ByteBuffer.allocate(8).order(byteOrder);
		intArr4r = new byte[4];
		intArr8r = new byte[8];

		intArr2w = ByteBuffer.allocate(2).order(byteOrder);
		intArr6w = ByteBuffer.allocate(8).order(byteOrder);
		intArr4w = new byte[4];
		intArr8w = new byte[8];
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	@Override
	public void close() throws java.io.IOException{
		// Nested finally blocks make each step run even if an earlier one throws: pending output
		// is flushed first, then both streams and finally the socket are closed.
		try{
			try{
				try{
					outputStream.flush();
				}finally{
					outputStream.close();
				}
			}finally{
				inputStream.close();
			}
		}finally{
			socket.close();
		}


	}
	
	/**
	 * Writes all bytes of the array into output stream
	 */
	public void writeBytes(byte[] bytes) throws java.io.IOException{
		outputStream.write(bytes);
	}

	/**
	 * Writes length bytes into output stream starting at specified offset in the array
	 */
	public void writeBytes(byte[] bytes, int offset, int length) throws java.io.IOException{
		outputStream.write(bytes, offset, length);
	}

	/**
	 * Writes the length followed by the stream content onto network. No reduction in size
	 * will be applied on the data that is written.
	 */
	public void writeStream(java.io.InputStream stream, long length) throws java.io.IOException{
		// The long length prefix goes first, as readFile expects, then the content is copied
		// through the counting output stream.
		writeLong(length);
		StreamUtils.copyStream(stream, outputStream, length);
	}

	/**
	 * Writes the file onto network. No reduction in size will be applied on the 
	 * data that is written.
	 */
	public void writeFile(java.io.File file) throws java.io.IOException{
		try(java.io.FileInputStream fis = new java.io.FileInputStream(file)){
			writeStream(fis, file.length());
		}
	}

	/**
	 * Unlike readFile this takes the length from the caller, not the stream, reading at most 4096
	 * bytes at a time and writing each partial read straight to the file.
	 */
	public void readToFile(String path, int len) throws IOException{
		int pos = 0;
		byte[] buffer = new byte[4096];
		try(java.io.FileOutputStream fos = new java.io.FileOutputStream(path)){
			while(pos < len){
				int bytesRead = 4096;
				if(bytesRead > (len-pos)) bytesRead = len-pos;
				bytesRead = inputStream.read(buffer, 0, bytesRead);
				if(bytesRead < 0)
					throw new RuntimeException("End of stream reached. Disconnected?");
				fos.write(buffer, 0, bytesRead);
				pos = pos + bytesRead;
			}

		}
	}
	
	/**
	 * Returns the information about the remote host
	 */
	public String getHostInfo(){
		return socket.getRemoteSocketAddress().toString();
	}
	
	/**
	 * Returns the socket
	 */
	public Socket getSocket(){
		return socket;
	}
	
	/**
	 * Loopback self-test: a thread connects to a local server socket after 100 ms, then each value
	 * is written by one side and read back by the other, and the first mismatch throws
	 * IOException.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		try (ServerSocket serverSocket = new ServerSocket(14582)) {
			Thread client = new Thread(() -> {
				try {
					Thread.sleep(100);
					testSocket = new Socket("127.0.0.1", 14582);
				}catch(Exception ex1) {
					ex1.printStackTrace();
				}
			});
			client.start();
			
			SocketIO serverIO = new SocketIO(serverSocket.accept(), ByteOrder.LITTLE_ENDIAN);
			// accept can return before the thread has stored the client's socket
			client.join();
			SocketIO clientIO = new SocketIO(testSocket, ByteOrder.LITTLE_ENDIAN);
			
			// Writing and reading on this one thread works because each value is only a few bytes
			// and sits in the socket buffers until read.
			testInt(serverIO, clientIO, 0);
			testInt(serverIO, clientIO, -1);
			testInt(serverIO, clientIO, 1);
			testInt(serverIO, clientIO, 65535);
			testInt(serverIO, clientIO, -65536);
			testInt(serverIO, clientIO, Integer.MAX_VALUE);
			testInt(serverIO, clientIO, Integer.MIN_VALUE);

			testLong(serverIO, clientIO, 0);
			testLong(serverIO, clientIO, -1);
			testLong(serverIO, clientIO, 1);
			testLong(serverIO, clientIO, Integer.MAX_VALUE);
			testLong(serverIO, clientIO, Integer.MIN_VALUE);
			testLong(serverIO, clientIO, Long.MAX_VALUE);
			testLong(serverIO, clientIO, Long.MIN_VALUE);

			testInt16(serverIO, clientIO, 0);
			testInt16(serverIO, clientIO, -1);
			testInt16(serverIO, clientIO, 1);
			testInt16(serverIO, clientIO, -1111);
			testInt16(serverIO, clientIO, 1111);
			testInt16(serverIO, clientIO, Short.MAX_VALUE);
			testInt16(serverIO, clientIO, Short.MIN_VALUE);

			// Integer limits doubled still fit in six bytes, so they test values near the 48-bit
			// range that need more than 32 bits.
			testInt48(serverIO, clientIO, 0);
			testInt48(serverIO, clientIO, -1);
			testInt48(serverIO, clientIO, 1);
			testInt48(serverIO, clientIO, Integer.MAX_VALUE);
			testInt48(serverIO, clientIO, Integer.MIN_VALUE);
			testInt48(serverIO, clientIO, Integer.MAX_VALUE * 2L);
			testInt48(serverIO, clientIO, Integer.MIN_VALUE * 2L);

			System.out.println("All ok");
		}catch(IOException ex) {
			ex.printStackTrace();
		}finally {
			if(testSocket != null)
				testSocket.close();
		}
	}

	private static void testLong(SocketIO writer, SocketIO reader, long value) throws IOException {
		writer.writeLong(value);
		long v = reader.readLong();
		if(v!=value)
			throw new IOException("Error while testing LONG " + value);
	}
	
	/**
	 * The result is widened to long for comparison, which keeps its value, so any decoding
	 * difference shows as a mismatch.
	 */
	private static void testInt(SocketIO writer, SocketIO reader, int value) throws IOException {
		writer.writeInt(value);
		long v = reader.readInt();
		if(v!=value)
			throw new IOException("Error while testing INT " + value);
	}
	
	private static void testInt16(SocketIO writer, SocketIO reader, int value) throws IOException {
		writer.writeInt16(value);
		long v = reader.readInt16();
		if(v!=value)
			throw new IOException("Error while testing INT16 " + value);
	}

	private static void testInt48(SocketIO writer, SocketIO reader, long value) throws IOException {
		writer.writeInt48(value);
		long v = reader.readInt48();
		if(v!=value)
			throw new IOException("Error while testing INT48 " + value);
	}
}
