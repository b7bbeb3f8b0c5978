package eu.prideno.wwwsrv;

import java.util.TreeMap;

/**
 * The named values a page template can show as {@code @{name}}.
 */
public class DataValues {
    /**
     * Names are case-sensitive, so "Name" and "name" are two separate values.
     */
    private final TreeMap<String, String> values = new TreeMap<>();

    /** The values start empty; the callers put the request's and the session's values. */
    public DataValues(BaseSession session, BaseHttpExchange exchange) {
    }

    public void put(String name, String value) {
        // A second put under the same name replaces the earlier value.
        values.put(name, value);
    }

    /** @return the value, or null when none is set */
    public String get(String name) {
        return values.get(name);
    }
}
