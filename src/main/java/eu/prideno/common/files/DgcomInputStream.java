/*
 * Wraps another InputStream to decode a little-endian binary format: 32, 40 and 64-bit integers,
 * length-prefixed strings in a chosen charset (UTF-8 by default), and whole recordsets built from
 * those. Every typed read goes through readBytes, which keeps reading until the requested count is
 * filled. The plain InputStream overrides pass straight to the wrapped stream, so they consume the
 * same bytes as the typed reads. The intArr scratch buffer and the readLine line-ending flag are
 * instance state shared across calls, and nothing guards them with synchronization.
 */
package eu.prideno.common.files;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetField;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.StaticRecordset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DgcomInputStream extends InputStream implements AutoCloseable {
    InputStream inputStream;
    Charset charset;
    boolean debugOutLines = false;

    public boolean isDebugOutLines() {
        return debugOutLines;
    }

    public void setDebugOutLines(boolean debugOutLines) {
        this.debugOutLines = debugOutLines;
    }

    public DgcomInputStream(InputStream inputStream, Charset charset) {
        this.inputStream = inputStream;
        this.charset = charset;
    }

    public DgcomInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        this.charset = Charset.forName("utf-8");
    }

    @Override
    public void close() throws IOException {
        this.inputStream.close();
    }

    /**
     * Set once readLine meets a '\r' while its buffer is empty. From then on a lone '\n' no longer
     * ends a line; only '\r' does.
     */
    boolean detectedCrNl = false;
    /**
     * Header: an int32 that is either the column count (below 65536, format version 1) or 65536
     * plus the version, followed by the column count. Then the row count, a meta string, each
     * column's name (plus an enum type name from version 2 on), and the cells in row-major order.
     */
    public Recordset readRecordset() throws IOException {
        int firstValue = this.readInt32();
        int columns;
        int typeVersion;
        // Example: a first value of 3 means 3 columns of StringField at version 1. A first value
        // of 65538 means version 2, and the column count is the next int32.
        if (firstValue < 65536)
        {
            columns = firstValue;
            typeVersion = 1;
        }
        else
        {
            typeVersion = firstValue - 65536;
            columns = this.readInt32();
        }
        int rows = this.readInt32();
        if (columns < 0 || rows < 0) {
            throw new IOException("Invalid recordset dimensions: " + columns + " x " + rows);
        }
        String meta = this.readString();
        List<RecordsetField> fieldList = new ArrayList<>();
        for (int c=0; c<columns; c++){
            String fieldName = this.readString();
            RecordsetFieldType type = RecordsetFieldType.StringField;
            if (typeVersion >= 2){
                // RecordsetFieldType.valueOf throws IllegalArgumentException when the stored name
                // matches no constant.
                type = RecordsetFieldType.valueOf(this.readString());
            }
            fieldList.add(new RecordsetField(c, fieldName, type));
        }
        RecordsetField[] fields = fieldList.toArray(new RecordsetField[0]);
        List<String[]> rowList = new ArrayList<>();
        // With zero columns no cells are read at all, so rowList stays empty.
        for (int r=0; r<rows && columns>0; r++){
            String[] row = new String[columns];
            for (int c=0; c<columns; c++){
                row[c] = this.readString();
            }
            rowList.add(row);
        }
        // Transposes rows into column-major storage, so data[c][r] holds the cell at column c, row
        // r.
        String[][] data = new String[columns][rows];
        for (int r=0; r<rowList.size(); r++){
            String[] row = rowList.get(r);
            for (int c=0; c<columns; c++){
                data[c][r] = row[c];
            }
        }
        return new StaticRecordset(fields, data, meta);
    }

    /**
     * Byte length of the most recent non-null string. A null string leaves it unchanged.
     */
    int lastReadStringByteLen = 0;

    /**
     * Length marker meaning a null string rather than a byte count.
     */
    public static final int NULL_VALUE_LENGTH = Integer.MAX_VALUE;

    public String readString() throws IOException {
        int length = this.readInt32();
        if (length == NULL_VALUE_LENGTH){
            return null;
        }
        if (length < 0){
            throw new IOException("Invalid string length: " + length);
        }
        lastReadStringByteLen = length;
        byte[] buffer = this.readLengthPrefixedBytes(lastReadStringByteLen);
        return new String(buffer, charset);
    }

    private static final int READ_CHUNK_SIZE = 64 * 1024;

    /**
     * Lengths up to 64 KiB are read into one array of exact size. Longer ones are read in 64 KiB
     * chunks, so memory grows only as bytes actually arrive instead of being allocated up front
     * from the declared length.
     */
    private byte[] readLengthPrefixedBytes(int length) throws IOException {
        if (length <= READ_CHUNK_SIZE){
            byte[] buffer = new byte[length];
            this.readBytes(buffer, length);
            return buffer;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = length;
        // Example: a length of 150000 is read as 65536, 65536 and then 18928 bytes.
        while (remaining > 0){
            int n = Math.min(remaining, chunk.length);
            this.readBytes(chunk, n);
            baos.write(chunk, 0, n);
            remaining -= n;
        }
        return baos.toByteArray();
    }

    public int getLastReadStringByteLen() {
        return lastReadStringByteLen;
    }

    byte[] intArr = new byte[8];

    /**
     * Little-endian. Bytes 01 00 01 00 give 65537. A last byte of 0x80 or above makes the result
     * negative.
     */
    public int readInt32() throws IOException {
        this.readBytes(intArr, 4);
        return Byte.toUnsignedInt(intArr[0]) | Byte.toUnsignedInt(intArr[1]) << 8 | Byte.toUnsignedInt(intArr[2]) << 16 | Byte.toUnsignedInt(intArr[3]) << 24;
    }

    /**
     * Five little-endian bytes, unsigned, so the result lies in 0 to 2^40-1.
     */
    public long readInt40() throws IOException {
        this.readBytes(intArr, 5);
        return Byte.toUnsignedLong(intArr[0]) |
                Byte.toUnsignedLong(intArr[1]) << 8 |
                Byte.toUnsignedLong(intArr[2]) << 16 |
                Byte.toUnsignedLong(intArr[3]) << 24 |
                Byte.toUnsignedLong(intArr[4]) << 32;
    }

    /**
     * The top byte is shifted by 56, so values of 2^63 or more come out negative.
     */
    public long readInt64() throws IOException {
        this.readBytes(intArr, 8);
        return Byte.toUnsignedLong(intArr[0]) |
                Byte.toUnsignedLong(intArr[1]) << 8 |
                Byte.toUnsignedLong(intArr[2]) << 16 |
                Byte.toUnsignedLong(intArr[3]) << 24 |
                Byte.toUnsignedLong(intArr[4]) << 32 |
                Byte.toUnsignedLong(intArr[5]) << 40 |
                Byte.toUnsignedLong(intArr[6]) << 48 |
                Byte.toUnsignedLong(intArr[7]) << 56;
    }

    /**
     * A single read may return fewer bytes than asked, hence the loop. A length of 0 returns at
     * once. End of stream raises a RuntimeException, not an IOException.
     */
    public void readBytes(byte[] buffer, int length) throws IOException {
        int bytesRead = 0;
        while (bytesRead < length){
            int counted = inputStream.read(buffer, bytesRead, length - bytesRead);
            if (counted < 0){
                throw new RuntimeException("End of stream reached!");
            }
            bytesRead += counted;
        }
    }

    /**
     * Reads byte by byte and never keeps CR or LF. It returns only when a terminator follows at
     * least one content byte, so blank lines are skipped. Example: "ab\r\ncd\r" returns "ab" at
     * the '\r'. The next call ignores the leading '\n' because its buffer is still empty, then
     * returns "cd".
     */
    public String readLine() throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()){
            while (true){
                int lastByte = this.inputStream.read();
                if (lastByte < 0){
                    throw new RuntimeException("End of stream reached!");
                }
                if (lastByte != '\n' && lastByte != '\r') {
                    baos.write(lastByte);
                }
                if (!detectedCrNl && lastByte == '\r' && baos.size() == 0) {
                    detectedCrNl = true;
                }
                if (((lastByte == '\n' && !detectedCrNl) || lastByte == '\r') && baos.size() != 0) {
                    String res = new String(baos.toByteArray(), charset);
                    if (debugOutLines) Log.debug("< " + res.replace("\n\r", ""));
                    return res;
                }
            }
        }
    }

    /**
     * This and the following overrides delegate unchanged to the wrapped stream.
     */
    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }
}
