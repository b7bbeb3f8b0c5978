/*
 * Tests feed hand-built multipart form-data bodies through MimeFormReader and collect what its
 * forEach callback sees for each part. Each body uses the boundary "--XyZ" and is wrapped in an
 * input stream. The gathered strings, or a byte count, are compared with the expected values.
 * Inside the callback, IOException from the part getters is rethrown as UncheckedIOException,
 * because the lambda given to forEach cannot throw checked exceptions. The cases cover CRLF and
 * bare-newline line ends, a Content-length part whose content is never read while the stream skips
 * one byte at a time, and a part longer than 2^31 bytes.
 */
package eu.prideno.common.mime;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MimeFormReaderTest {
    @Test
    void readsNamesFileNamesTypesAndContent() throws Exception {
        String b = "--XyZ";
        // The third part's content holds the boundary text in mid-line, followed by "x". Because
        // it is not at a line start, the expected content keeps it together with the inner CRLF,
        // and only the CRLF before the real next boundary is dropped. The second header has no
        // space after the semicolon, which checks that the name is still found.
        String body = b + "\r\nContent-Disposition: form-data; name=\"first\"\r\n\r\nvalue one\r\n"
                + b + "\r\nContent-Disposition: form-data;name=\"g\"\r\n\r\nv2\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/x-test\r\n\r\nline1\r\nline2 " + b + "x\r\n"
                + b + "--\r\n";
        List<String> seen = new ArrayList<>();
        try (MimeFormReader reader = new MimeFormReader(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)))) {
            reader.forEach(e -> {
                try {
                    seen.add(e.getName() + "|" + e.getFileName() + "|" + e.getType() + "|" + e.getContent());
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        // Parts without a Content-Type are expected to report text/plain. Parts without a filename
        // report null, which the string concatenation prints as "null".
        assertEquals(List.of("first|null|text/plain|value one", "g|null|text/plain|v2",
                "file|a.txt|application/x-test|line1\r\nline2 " + b + "x"), seen);
    }

    @Test
    void readsBareNewlineLinesAndALastLineWithoutLineEnd() throws Exception {
        // the part without a length ends at the boundary that follows a bare newline
        String body = "--XyZ\nContent-Disposition: form-data; name=\"a\"\nContent-length: 2\n\nv1\n"
                + "--XyZ\nContent-Disposition: form-data; name=\"b\"\n\nv2\n--XyZ--";
        List<String> seen = new ArrayList<>();
        try (MimeFormReader reader = new MimeFormReader(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)))) {
            reader.forEach(e -> {
                try {
                    seen.add(e.getName() + "|" + e.getContent());
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        // Part "a" declares Content-length 2, so exactly "v1" is expected. Part "b" has no length,
        // and the closing "--XyZ--" has no line end at all.
        assertEquals(List.of("a|v1", "b|v2"), seen);
    }

    @Test
    void unreadLengthPartIsSkippedWholeWhenSkipFallsShort() throws Exception {
        // Part "a" declares 10 bytes, which are exactly "a\r\n-- note". Its content therefore
        // includes a line that starts with two dashes, and only the CRLF after it comes before the
        // real boundary.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-length: 10\r\n\r\na\r\n-- note\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nv2\r\n--XyZ--\r\n";
        InputStream in = new FilterInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII))) {
            @Override
            public long skip(long n) throws IOException {
                // Each skip moves at most one byte, so the reader has to keep skipping or reading
                // until the whole declared length is gone before it looks for the next boundary.
                return super.skip(Math.min(n, 1)); // like a socket stream skipping only what it holds
            }
        };
        List<String> seen = new ArrayList<>();
        try (MimeFormReader reader = new MimeFormReader(in)) {
            reader.forEach(e -> {
                try {
                    // The content of "a" is never requested, so the reader itself must discard
                    // those 10 bytes before it can deliver "b".
                    seen.add(e.getName() + "|" + ("b".equals(e.getName()) ? e.getContent() : ""));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        assertEquals(List.of("a|", "b|v2"), seen);
    }

    @Test
    void lengthPartAboveTwoGigabytesEndsAtItsLength() throws Exception {
        // 2^31 + 10 = 2147483658, just above Integer.MAX_VALUE, so an int length or counter would
        // overflow here.
        long length = (1L << 31) + 10;
        long[] left = {length};
        InputStream zeros = new InputStream() {
            // The remaining count sits in a one-element array because locals captured by the
            // anonymous class must be effectively final. Reads return zero bytes until the count
            // is used up, then -1.
            @Override public int read() { return left[0]-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left[0] <= 0) return -1;
                // Taking the min with len keeps the value within int range before the cast.
                int n = (int) Math.min(len, left[0]);
                left[0] -= n;
                return n;
            }
        };
        String head = "--XyZ\r\nContent-Disposition: form-data; name=\"big\"; filename=\"big.bin\"\r\nContent-length: " + length + "\r\n\r\n";
        // The header, the generated zeros, and then CRLF plus the closing boundary are chained
        // into one body, so the large content never has to be held in memory.
        InputStream in = new SequenceInputStream(new SequenceInputStream(
                new ByteArrayInputStream(head.getBytes(StandardCharsets.US_ASCII)), zeros),
                new ByteArrayInputStream("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII)));
        long[] read = {0};
        try (MimeFormReader reader = new MimeFormReader(in)) {
            reader.forEach(e -> {
                try {
                    byte[] buffer = new byte[65536];
                    // Reads 64 KiB blocks until read returns 0 or -1. The total must equal the
                    // declared length, so the part stream has to end exactly there and not at the
                    // closing boundary.
                    for (int n; (n = e.getStream().read(buffer, 0, buffer.length)) > 0; ) read[0] += n;
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        assertEquals(length, read[0]);
    }
}
