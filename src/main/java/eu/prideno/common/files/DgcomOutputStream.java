package eu.prideno.common.files;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the format DgcomInputStream reads: little-endian integers and strings as an int32 length
 * followed by UTF-8 bytes (null as length Integer.MAX_VALUE, no bytes). It does not buffer, so the
 * caller may move the underlying channel between writes.
 */
public class DgcomOutputStream extends OutputStream implements AutoCloseable {
    /**
     * Every method writes straight through to this stream, and close closes it as well.
     */
    OutputStream outputStream;

    public DgcomOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * @return the number of bytes written, including the 4-byte length prefix
     */
    public long writeString(String value) throws IOException {
        if (value == null) {
            writeInt32(DgcomInputStream.NULL_VALUE_LENGTH);
            return 4;
        }
        // The prefix counts UTF-8 bytes, not chars, so "é" writes length 2. An empty string writes
        // length 0 and stays distinct from null.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt32(bytes.length);
        outputStream.write(bytes);
        return 4L + bytes.length;
    }

    /**
     * Low byte first: 256 writes 00 01 00 00. StreamUtils.readInt reads big-endian, so it does not
     * read this back.
     */
    public void writeInt32(int value) throws IOException {
        outputStream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    /**
     * Only the low 40 bits are written, so 2^40 writes five zero bytes.
     */
    public void writeInt40(long value) throws IOException {
        outputStream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24), (byte) (value >> 32)});
    }

    @Override
    public void write(int b) throws IOException {
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Forwarded as one call, because the OutputStream default would write byte by byte.
        outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
