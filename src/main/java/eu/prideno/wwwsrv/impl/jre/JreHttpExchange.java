/*
 * Writes HTTP responses to the exchange's output stream and can Base64-encode the body and answer
 * Range requests for 200 responses. The streaming overload reads the body from an input stream,
 * skips to each range start, then copies it in chunks of up to 1 MiB. The String overload encodes
 * text as UTF-8 and writes it in one go. Both overloads close outputStream when done and then set
 * sent.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.ByteRangeRequest;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JreHttpExchange extends BaseHttpExchange {

    public JreHttpExchange(BaseWebServer webServer, Socket socket) {
        super(webServer, socket);
    }

    /**
     * Leaves the content type header as it is.
     */
    public void sendResponse(int code, String status, long length, InputStream is, boolean base64) throws IOException {
        sendResponse(code, status, null, length, is, base64);
    }

    @Override
    public void sendResponse(int code, String status, String contentType, long length, InputStream is, boolean base64) throws IOException {
        if (contentType != null) {
            getResponseHeaders().put("Content-type", contentType);
        }
        long realSize = length;
        if (base64) {
            // The encoded body is built in memory, so input is capped at 33,554,432 bytes, which
            // also keeps the int cast below exact.
            if (length > 1024 * 1024 * 32) {
                throw new IOException("Base64 data can only have up to 32 Mb of size");
            }
            byte[] data = new byte[(int) length];
            int sz = (int) length;
            int pos = 0;
            // A single read may return fewer bytes than asked, so it loops until the whole length
            // is in the array.
            while (pos < sz) {
                int read = is.read(data, pos, sz - pos);
                if (read < 0) throw new EOFException("Stream shorter than " + length + " bytes");
                pos += read;
            }
            data = Base64.getEncoder().encode(data);
            // Base64 turns every 3 bytes into 4 characters, rounded up: a 10-byte body becomes 16
            // bytes, and ranges and lengths use 16.
            realSize = data.length;
            is = new ByteArrayInputStream(data);
        }
        long contentLengthToReport = realSize;
        // By default there is one range over the whole body. With a size of 0, to is -1, so toSend
        // is 0 and nothing is written.
        long[] froms = new long[]{0};
        long[] tos = new long[]{realSize - 1};
        int rangeCount = 1;
        // Ranges are only considered for a 200 response. Other codes always send the full body.
        if (code == 200) {
            // @formatter:off
            ByteRangeRequest rangeRequest = ByteRangeRequest.prepare(getMethod(), realSize, 
                    getRequestHeaders().get("Range"), getResponseHeaders().get("Content-Type"));
            // @formatter:on
            if (rangeRequest != null) {
                rangeCount = rangeRequest.getRangeCount();
                froms = new long[rangeCount];
                tos = new long[rangeCount];
                for (int i = 0; i < rangeCount; i++) {
                    froms[i] = rangeRequest.getFrom(i);
                    tos[i] = rangeRequest.getTo(i);
                }
                // Status becomes 206 only when the ranges do not cover the whole body. For size
                // 100, the range 0-99 stays 200 and 10-99 becomes 206.
                if (froms[0] != 0 || tos[rangeCount - 1] + 1 != realSize) {
                    // request partial content
                    code = 206;
                }
                // get data for content-length header
                contentLengthToReport = rangeRequest.getContentLengthToReport();
                // add Content-Range header
                getResponseHeaders().put("Content-Range", rangeRequest.getContenRange());
            }
        }
        // Headers must go out before the body. The length is either the full size or the length
        // the range request reports.
        sendResponseHeaders(code, contentLengthToReport);
        try (OutputStream os = outputStream) {
            // according to ranges
            long inputPosition = 0;
            for (int rangeIndex = 0; rangeIndex < rangeCount; rangeIndex++) {
                long from = froms[rangeIndex];
                long to = tos[rangeIndex];
                // skip input stream until start position
                while (inputPosition < from) {
                    long skipped = is.skip(from - inputPosition);
                    inputPosition += skipped;
                    // A skip that makes no progress is treated as failure so the loop cannot spin
                    // forever.
                    if (skipped == 0) {
                        throw new IOException("Cannot skip content");
                    }
                }
                // send requested data
                long toSend = to - from + 1;
                // A 1 MiB buffer is used, shrunk for small ranges. A 500-byte range allocates only
                // 500 bytes.
                int buffSize = 1024 * 1024;
                if (buffSize > toSend) {
                    buffSize = (int) toSend;
                }
                byte[] buff = new byte[buffSize];
                long bytesSent = 0;
                while (bytesSent < toSend) {
                    int toRead = (int) (toSend - bytesSent > buffSize
                            ? buffSize
                            : toSend - bytesSent);
                    int read = is.read(buff, 0, toRead);
                    // If the stream ends early, the current range stops at that point.
                    if (read < 0) break;
                    os.write(buff, 0, read);
                    bytesSent += read;
                }
            }
        }
        if (base64) {
            // Only the in-memory stream created for Base64 is closed here. A stream passed in by
            // the caller is left to the caller.
            is.close();
        }
        sent = true;
    }

    static Charset defaultCharset = Charset.forName("utf-8");

    @Override
    public void sendResponse(int code, String status, String contentType, String data) throws IOException {
        getResponseHeaders().put("Content-Transfer-Encoding", "BINARY");
        // Text types get the charset that matches the encoding below. "text/html" becomes
        // "text/html; charset=UTF-8", while "application/json" is unchanged.
        getResponseHeaders().put("Content-Type", contentType + (contentType.startsWith("text")
                ? ("; charset=" + StandardCharsets.UTF_8.name())
                : ""));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which can exceed the character count.
        sendResponseHeaders(code, status, bytes.length);
        try (OutputStream os = outputStream) {
            os.write(bytes);
        }
        sent = true;
    }
}
