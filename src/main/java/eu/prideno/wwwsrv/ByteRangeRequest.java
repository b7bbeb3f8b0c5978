package eu.prideno.wwwsrv;

/**
 * A single HTTP byte range ({@code Range: bytes=from-to}, {@code bytes=from-} or {@code bytes=-suffix})
 * fitted to the content size. Several ranges would need a multipart/byteranges body, so such a
 * request is answered with the whole content instead, as RFC 7233 allows.
 */
public class ByteRangeRequest {
    private final long size;
    private final long from;
    private final long to;

    private ByteRangeRequest(long size, long from, long to) {
        this.size = size;
        this.from = from;
        this.to = to;
    }

    /**
     * @return the range to send, or null when the request has no usable range (then the whole
     * content is sent)
     */
    public static ByteRangeRequest prepare(String method, long size, String rangeHeader, String contentType) {
        // Only a GET gets a partial response; a missing header or an empty content sends the whole
        // content.
        if (rangeHeader == null || size <= 0 || !"GET".equalsIgnoreCase(method)) return null;
        String spec = rangeHeader.trim();
        // A comma means several ranges, which would need a multipart body, so the whole content is
        // sent.
        if (!spec.startsWith("bytes=") || spec.contains(",")) return null;
        spec = spec.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            long from, to;
            if (a.isEmpty()) {
                long suffix = Long.parseLong(b);
                if (suffix <= 0) return null;
                // For size 1000, "bytes=-300" gives 700-999; a suffix larger than the size starts
                // at 0.
                from = Math.max(0, size - suffix);
                to = size - 1;
            } else {
                from = Long.parseLong(a);
                // An end past the content is cut to the last byte: for size 1000, "bytes=900-5000"
                // gives 900-999.
                to = b.isEmpty() ? size - 1 : Math.min(Long.parseLong(b), size - 1);
            }
            // A start at or past the end of the content gives from > to, so no range is served.
            if (from < 0 || from > to) return null;
            return new ByteRangeRequest(size, from, to);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public int getRangeCount() { return 1; }

    public long getFrom(int index) { return from; }

    public long getTo(int index) { return to; }

    /**
     * Both ends are inclusive, so "bytes=0-0" reports one byte.
     */
    public long getContentLengthToReport() { return to - from + 1; }

    /** The value of the Content-Range header. */
    public String getContenRange() { return "bytes " + from + "-" + to + "/" + size; }
}
