package eu.prideno.wwwsrv;

import java.util.TreeMap;

/**
 * A header value with parameters, such as {@code text/html; charset=utf-8}. Parameter names are
 * compared case-insensitively; quotes around a value are removed.
 */
public class MimeHeader {
    private final String value;
    private final TreeMap<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MimeHeader(String headerValue) {
        if (headerValue == null) {
            // A missing header gives a null value and no parameters.
            value = null;
            return;
        }
        // "text/html; charset=\"utf-8\"" gives the value text/html and charset utf-8.
        String[] parts = headerValue.split(";");
        value = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // A part without "=" carries no parameter and is skipped.
            if (eq < 0) continue;
            String v = parts[i].substring(eq + 1).trim();
            // Only a value quoted at both ends loses its quotes; a lone quote stays.
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            // A repeated parameter name keeps the last value, in any letter case.
            parameters.put(parts[i].substring(0, eq).trim(), v);
        }
    }

    /** The part before the first ";", or null when the header is missing. */
    public String getValue() { return value; }

    public String getParameter(String name) { return parameters.get(name); }
}
