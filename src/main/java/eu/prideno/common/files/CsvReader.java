/*
 * Reads a delimited text file one line at a time, splitting each line into fields held in a shared
 * list that get reads until the next nextLine call replaces it. When the file has a header, the
 * constructor consumes the first line and maps each header text to its position, enabling lookups
 * by name. Quote state is reset for each line, so a quoted field cannot span lines.
 */
package eu.prideno.common.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CsvReader implements AutoCloseable {
    BufferedReader br;
    TreeMap<String, Integer> columnIndexes;
    List<String> columnNames;
    List<String> items = new ArrayList<>();
    private final char delimiter;
    String lastLine = "";
    int lineIndex = -1;

    public CsvReader(File file, char delimiter, boolean hasColumnNames, Charset charset) throws IOException {
        this.delimiter = delimiter;
        br = new BufferedReader(new FileReader(file, charset));
        if (hasColumnNames) {
            columnIndexes = new TreeMap<>();
            columnNames = new ArrayList<>();
            nextLine();
            for (String item : items) {
                // A repeated header name maps to its last position, while columnNames keeps every
                // entry.
                columnIndexes.put(item, columnNames.size());
                columnNames.add(item);
            }
        }
    }

    @Override
    public void close() throws IOException {
        br.close();
    }

    public final boolean nextLine() throws IOException {
        lineIndex++;
        items.clear();
        String line = br.readLine();
        lastLine = line;
        if (line == null) {
            return false;
        }
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        // Starting from the delimiter makes a quote as the first character always open quoting,
        // never count as an escaped quote.
        char lastChar = delimiter;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quote) {
                if (c == '"') {
                    quote = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"' && lastChar == '"') {
                quote = true;
                sb.append('"');
            } else if (c == '"') {
                quote = true;
            } else if (c == delimiter) {
                items.add(sb.toString());
                sb = new StringBuilder();
            } else {
                sb.append(c);
            }
            lastChar = c;
        }
        // An empty last field is not added, so "a,b," yields two fields and an empty line yields
        // none; get returns "" for those positions.
        if (sb.length() > 0) {
            items.add(sb.toString());
        }
        return true;
    }

    public String get(int index) {
        if (index < 0) return "";
        if (index >= items.size()) return "";
        return items.get(index);
    }

    public String get(String name) throws IOException {
        return get(getColumnIndex(name));
    }

    public int getColumnIndex(String name) throws IOException {
        if (columnIndexes == null) {
            throw new IOException("Cannot use column name for indexing, if column names were not specified");
        }
        return columnIndexes.get(name);
    }

    /**
     * Consumes the next line itself and prints each header name beside its parsed field, or <EOL>
     * where the line is shorter; does nothing without a header or at end of input.
     */
    public void logNextLine() throws IOException {
        if (columnNames == null) return;
        if (!nextLine()) return;
        System.out.println("Line " + lineIndex + " follows:");
        System.out.println(lastLine);
        System.out.println("Parsed fields:");
        for (int i = 0; i < columnNames.size(); i++) {
            String name = columnNames.get(i);
            System.out.print(String.format("%-4d", i));
            System.out.print(" ");
            System.out.print(String.format("%-32s", name));
            System.out.print(" ");
            if (items.size() > i) {
                System.out.println(items.get(i));
            } else {
                System.out.println("<EOL>");
            }
        }
    }
}
