/*
 * Renders template lines in two steps per line: renderData first replaces each @{name} with its
 * value, then process cuts out every "@fragment:name;" directive, loads that fragment through the
 * stream provider's source stream and renders it into the same output by the same steps. Values
 * are put in before directives are looked for, so a value holding "@fragment:x;" is also included.
 * The setters return this for chaining, and a stream provider must be set before any fragment is
 * met, or the render fails with an IOException.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renders page templates: {@code @{name}} is replaced by the value of that name in the DataValues
 * (an unknown name gives an empty text), and {@code @fragment:name;} is replaced by the rendered
 * file "fragment/name" of the source folder of the stream provider.
 */
public class GxProcessor {
    /**
     * The fragment name runs from after this prefix to the next ';' and is trimmed.
     */
    private static final String FRAGMENT = "@fragment:";

    private final DataValues data;
    private final String path;
    private final boolean designMode;
    private String documentNameForLogging;
    private DatabaseConnection database;
    private DocumentStreamProvider streamProvider;

    /**
     * The exchange and session are not kept; the name used in log messages starts as the path.
     */
    public GxProcessor(DataValues data, BaseHttpExchange exchange, BaseSession session, String path, boolean designMode) {
        this.data = data;
        this.path = path;
        this.designMode = designMode;
        this.documentNameForLogging = path;
    }

    public GxProcessor setDocumentNameForLogging(String documentNameForLogging) {
        this.documentNameForLogging = documentNameForLogging;
        return this;
    }

    public GxProcessor setDatabase(DatabaseConnection database) {
        this.database = database;
        return this;
    }

    public GxProcessor setStreamProvider(DocumentStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
        return this;
    }

    /**
     * Renders the source lines into output.
     */
    public void process(StringList source, StringList output) throws Exception {
        process(source, output, path);
    }

    /**
     * sourcePath is the template or fragment being rendered, and lineIndex counts its lines from
     * 0, both only for warnings.
     */
    private void process(StringList source, StringList output, String sourcePath) throws IOException {
        int lineIndex = 0;
        for (String line : source) {
            line = renderData(line, data, sourcePath, lineIndex++);
            int ih;
            boolean included = false;
            // A prefix with no later ';' is left in the line as plain text.
            while ((ih = line.indexOf(FRAGMENT)) >= 0 && line.indexOf(';', ih) > 0) {
                int ie = line.indexOf(';', ih);
                // Text before a directive becomes its own line unless blank:
                // "<div>@fragment:nav;</div>" gives "<div>", the lines of fragment/nav, then
                // "</div>".
                if (!line.substring(0, ih).isBlank()) output.add(line.substring(0, ih));
                includeFragment(line.substring(ih + FRAGMENT.length(), ie).trim(), output);
                line = line.substring(ie + 1);
                included = true;
            }
            // A line whose directives leave only blank text is dropped; lines without directives
            // are kept even when empty.
            if (!included || !line.isBlank()) output.add(line);
        }
    }

    private void includeFragment(String name, StringList output) throws IOException {
        String fragmentPath = "fragment/" + name;
        StringList fragment = new StringList();
        // A null provider and a missing document both end in the IOException below; the resource
        // is null-tolerant, so nothing is closed then.
        try (InputStream is = streamProvider == null ? null : streamProvider.getSrcStream(fragmentPath)) {
            if (is == null) {
                throw new IOException("Fragment \"" + fragmentPath + "\" does not exist (" + documentNameForLogging + ")");
            }
            fragment.loadFromStream(is);
        }
        process(fragment, output, fragmentPath);
    }

    /**
     * Replaces each {@code @{name}} of the line with its value.
     */
    public String renderData(String line, DataValues data, String path, int lineIndex) {
        int start = line.indexOf("@{");
        if (start < 0) return line;
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (start >= 0) {
            // An "@{" with no later '}' stops the scan and the rest of the line is copied
            // unchanged.
            int end = line.indexOf('}', start);
            if (end < 0) break;
            String name = line.substring(start + 2, end);
            String value = data.get(name);
            // The warning reports a 1-based line number.
            if (value == null && designMode) {
                Log.warning("No value for @{" + name + "} in " + path + ":" + (lineIndex + 1) + " of " + documentNameForLogging);
            }
            // "Hi @{user}!" with user=Ann gives "Hi Ann!"; with no value for user it gives "Hi !".
            sb.append(line, pos, start).append(value == null ? "" : value);
            pos = end + 1;
            start = line.indexOf("@{", pos);
        }
        return sb.append(line.substring(pos)).toString();
    }
}
