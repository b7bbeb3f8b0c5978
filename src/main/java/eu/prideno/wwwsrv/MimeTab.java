/*
 * Maps the lowercased extension of a path to a content type from a fixed table filled once when
 * the class loads; getMime falls back to the default type.
 */
package eu.prideno.wwwsrv;

import java.util.HashMap;
import java.util.Locale;

/**
 * Content types by file extension.
 */
public class MimeTab {
    private static final String DEFAULT_MIME = "application/x-octet-stream";
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        // Even entries are extensions and each following entry is its type, so the length must
        // stay even.
        String[] pairs = {
            "html", "text/html", "htm", "text/html", "gx", "text/html", "txt", "text/plain",
            "css", "text/css", "js", "text/javascript", "mjs", "text/javascript", "json", "application/json",
            "xml", "text/xml", "csv", "text/csv", "svg", "image/svg+xml", "png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
            "ico", "image/vnd.microsoft.icon", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf",
            "pdf", "application/pdf", "zip", "application/zip", "wasm", "application/wasm",
            "mp3", "audio/mpeg", "mp4", "video/mp4", "webm", "video/webm"
        };
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    /**
     * The content type for the extension of the path; "application/x-octet-stream" when unknown.
     */
    public static String getMime(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder: "a.b/readme" gives the default, while
        // "img/Logo.PNG" gives image/png.
        if (dot < 0 || dot < path.lastIndexOf('/')) return DEFAULT_MIME;
        return TYPES.getOrDefault(path.substring(dot + 1).toLowerCase(Locale.ROOT), DEFAULT_MIME);
    }
}
