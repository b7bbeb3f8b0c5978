package eu.prideno.common.files;

import eu.prideno.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StreamUtils {
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024*1024];
        int length;
        while ((length = is.read(buffer))>0){
            os.write(buffer, 0, length);
        }
    }
    public static String copyStreamWithMD5(InputStream is, OutputStream os) throws IOException, DigestException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = new byte[1024*1024];
            int length;
            while ((length = is.read(buffer))>0){
                os.write(buffer, 0, length);
                md.update(buffer, 0, length);
            }
            return StringUtils.bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException ex){
            throw new RuntimeException(ex);
        }
    }
    public static void copyStream(InputStream is, OutputStream os, long length) throws IOException {
        byte[] buffer = new byte[1024*1024];
        int pos = 0;
        int read;
        while (pos < length &&  (read = is.read(buffer, 0, pos+4096 > length ? (int)(length-pos) : 4096)) > 0){
            pos += read;
            os.write(buffer, 0, read);
        }
    }
    public static String copyStreamWithMD5(InputStream is, OutputStream os, long length) throws IOException, DigestException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = new byte[1024*1024];
            int pos = 0;
            int read;
            while (pos < length &&  (read = is.read(buffer, 0, pos+4096 > length ? (int)(length-pos) : 4096)) > 0){
                pos += read;
                md.update(buffer, 0, read);
                os.write(buffer, 0, read);
            }
            return StringUtils.bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException ex){
            throw new RuntimeException(ex);
        }
    }
    private static final Charset DEFAULT_CHARSET = Charset.forName("utf-8");
    private static final int BUFFER_SIZE = 1024*1024;
    public static String readToString(InputStream is, int sizeLimit) throws IOException {
        return readToString(is, DEFAULT_CHARSET, sizeLimit);
    }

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
}
