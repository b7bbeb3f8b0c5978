package eu.prideno.wwwsrv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An input stream whose length is known before it is read (-1 when unknown). When it comes from
 * an HTTP connection, closing the stream releases the connection.
 */
public class ReadyInputStream extends FilterInputStream {
    private final HttpURLConnection cnn;
    private final long length;

    public ReadyInputStream(HttpURLConnection cnn, InputStream in, long length) {
        // cnn may be null for a stream that does not come from an HTTP connection.
        super(in);
        this.cnn = cnn;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    /**
     * The encoding the content is already in (for example {@code gzip}), or null.
     */
    public String getContentEncoding() {
        // Without a connection the encoding is not known, so null is returned.
        return cnn == null ? null : cnn.getContentEncoding();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Runs even when closing the stream throws, so the connection is always released.
            if (cnn != null) cnn.disconnect();
        }
    }
}
