/*
 * Copies and reads InputStream data in 4096-byte chunks, with variants that stop at a byte count,
 * cap the total size, or compute an MD5 hex digest of the copied bytes. The reading helpers return
 * a byte array or a String decoded with a given charset, UTF-8 by default. None of the methods
 * closes the streams passed in.
 */
package eu.prideno.common.files;

import eu.prideno.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StreamUtils {

    // "Simple" and direct copy methods
    
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
    }
    
    /**
     * Each chunk is written and then added to the digest, so the returned hex hash covers exactly
     * the bytes written. MD5 must be present on every Java platform, so the
     * NoSuchAlgorithmException branch is not expected to run.
     */
    public static String copyStreamWithMD5(InputStream is, OutputStream os) throws IOException, DigestException {
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
                md.update(buffer, 0, length);
            }
            return StringUtils.bytesToHex(md.digest());
        }catch(NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static void copyStream(InputStream is, OutputStream os, long length) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        long pos = 0;
        while (pos < length) {
            // Each read asks for at most the bytes still owed, so nothing past length is consumed:
            // for length 5000 the requests are 4096, then 904.
            read = is.read(buffer, 0, (pos + BUFFER_SIZE > length) ? ((int) (length - pos)) : BUFFER_SIZE);
            // End of stream before length bytes ends the copy without an error.
            if (read <= 0) {
                return;
            }
            pos += read;
            os.write(buffer, 0, read);
        }
    }
    
    public static String copyStreamWithMD5(InputStream is, OutputStream os, long length) throws IOException, DigestException {
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            long pos = 0;
            while (pos < length) {
                read = is.read(buffer, 0, (pos + BUFFER_SIZE > length) ? ((int) (length - pos)) : BUFFER_SIZE);
                // A short stream ends the loop here, and the digest covers only the bytes actually
                // copied.
                if (read <= 0) {
                    break;
                }
                pos += read;
                md.update(buffer, 0, read);
                os.write(buffer, 0, read);
            }
            return StringUtils.bytesToHex(md.digest());
        }catch(NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    // String or binary read methods, specify charset
    
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    
    private static final int BUFFER_SIZE = 4096;

    public static String readToStringUpTo(InputStream is, int sizeLimit) throws IOException {
        return readToStringUpTo(is, DEFAULT_CHARSET, sizeLimit);
    }

    public static String readToString(InputStream is, int sizeLimit) throws IOException {
        return readToString(is, DEFAULT_CHARSET, sizeLimit);
    }
    
    public static String readToStringUpTo(InputStream is, Charset charset, int sizeLimit) throws IOException {
        return new String(readBytesUpTo(is, sizeLimit), charset);
    }

    /**
     * Holds the whole content in memory and throws once the running total passes sizeLimit;
     * exactly sizeLimit bytes is accepted. readToStringUpTo instead stops at the limit.
     */
    public static String readToString(InputStream is, Charset charset, int sizeLimit) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()){
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            long totalLength = 0;
            while ((length = is.read(buffer))>0){
                os.write(buffer, 0, length);
                totalLength += length;
                if (totalLength > sizeLimit) throw new RuntimeException("Input stream size limit exceeded");
            }
            return new String(os.toByteArray(), charset);
        }
    }

    public static byte[] readBytesUpTo(InputStream is, int sizeLimit) throws IOException {
        try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // The buffer is at most sizeLimit long and toRead shrinks to the bytes still allowed;
            // when the total reaches sizeLimit, toRead is 0, read returns 0 and the loop ends,
            // leaving further input unread. For sizeLimit 5000: 4096, then at most 904; sizeLimit
            // 0 returns an empty array.
            byte[] buffer = new byte[sizeLimit > BUFFER_SIZE ? BUFFER_SIZE : sizeLimit];
            int length;
            int totalLength = 0;
            int toRead = buffer.length;
            while ((length = is.read(buffer, 0, toRead)) > 0) {
                os.write(buffer, 0, length);
                totalLength += length;
                if (totalLength > sizeLimit) {
                    throw new RuntimeException("Input stream size limit exceeded");
                }
                if ((sizeLimit - totalLength) < toRead) {
                    toRead = sizeLimit - totalLength;
                }
            }
            return os.toByteArray();
        }
    }

    public static byte[] readBytes(InputStream is, int requestedBytes) throws IOException {
        // Throws when the stream ends before requestedBytes arrive; bytes after requestedBytes are
        // never read.
        byte[] data = readBytesUpTo(is, requestedBytes);
        if (data.length < requestedBytes) {
            throw new IOException("Could not read byte array. Stream closed");
        }
        return data;
    }

    /**
     * Fills buffer from index 0 until sizeLimit bytes or end of stream and returns the count,
     * which may be smaller.
     */
    public static int readBytesUpTo(InputStream is, byte[] buffer, int sizeLimit) throws IOException {
        if (sizeLimit > buffer.length) {
            throw new IOException("Buffer too short");
        }
        int length;
        int totalLength = 0;
        while ((length = is.read(buffer, totalLength, sizeLimit - totalLength)) > 0) {
            totalLength += length;
        }
        return totalLength;
    }

    public static byte[] readBytes(InputStream is, byte[] buffer, int requestedBytes) throws IOException {
        int length;
        int totalLength = 0;
        // Fills the caller's buffer from index 0 and returns that same array; throws when the
        // stream ends first.
        while ((length = is.read(buffer, totalLength, requestedBytes - totalLength)) > 0) {
            totalLength += length;
        }
        if (totalLength < requestedBytes) {
            throw new IOException("Could not read byte array. Stream closed");
        }
        return buffer;
    }

    public static int readInt(InputStream inputStream) throws IOException {
        // ByteBuffer reads big-endian by default, so bytes 00 00 01 02 give 258.
        byte[] bytes = readBytes(inputStream, 4);
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return b.getInt();
    }

}
