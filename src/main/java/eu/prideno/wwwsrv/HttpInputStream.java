package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to limit the input stream by a length passed as a parameter.
 */
public class HttpInputStream extends  InputStream {
    InputStream stream;
    public HttpInputStream (InputStream stream) {
        this.stream=stream;
    }

    /**
     * Closing does not close the wrapped socket stream; it only makes later reads report end of
     * data. forceClose closes the stream itself.
     */
    @Override
    public void close() {
        useLength=true;
        length=0;
    }

    @Override
    public int read() throws IOException {
        if (useLength) {
            if (length<=0) return -1;
            length--;
        }
        return stream.read();
    }

    /**
     * In limited mode a read asks for no more than the remaining count, and the count drops by
     * the bytes actually read.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (useLength) {
            if (length<=0) return -1;
            int r =stream.read(b, off, (int)Math.min(len, length));
            if (r>0) length=length- r;
            return r;
        }
        return stream.read(b, off, len);
    }

    public long getLength() {
        return length;
    }

    @Override
    public long skip(long n) throws IOException {
        // super.skip reads through read, which counts the skipped bytes down.
        return super.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (useLength) {
            // Reported availability is capped at 100_000 so a long length fits in an int.
            if (length>100_000) return 100_000;
            return (int)length;
        }
        return 0;
    }
    boolean useLength=false;
    long length=0;
    /**
     * Used to set the length of the message
     * @param length the length of the message
     */
    void  setDataLength(long length) {
        useLength=true;
        this.length=length;
    }
    /** force the close of the underlying stream
     *
     * @throws IOException
     */
    void forceClose() throws IOException {
        stream.close();
    }
}
