/*
 * Covers the file, zip, stream, name=value list, XML, CSV, version and retry helpers in temporary
 * folders, checking both results and the errors raised on bad input. One test pushes a copy past
 * the int range to check that lengths are handled as long.
 */
package eu.prideno.common.files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class FilesTest {
    /**
     * The write, the file read and the stream copy must all return this digest for "hello".
     */
    private static final String MD5_HELLO = "5d41402abc4b2a76b9719d911017c592";

    @Test
    void filesStreamsAndTextFormats(@TempDir File dir) throws Exception {
        // FileUtils
        File f = new File(dir, "a.txt");
        assertEquals(MD5_HELLO, FileUtils.writeStringGetMD5(f, "hello"));
        assertEquals(MD5_HELLO, FileUtils.getMD5(f));
        FileUtils.writeStringList(f, List.of("x", "y"));
        // Lines are joined with CRLF and no line break after the last.
        assertEquals("x\r\ny", FileUtils.readString(f));
        FileUtils.deleteIfExists(f);
        assertFalse(f.exists());

        // FileUnzip
        File zip = new File(dir, "t.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("sub/b.txt"));
            z.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        FileUnzip.unzip(zip, new File(dir, "out"));
        // The entry's folder sub is created under the target.
        assertEquals("zipped", FileUtils.readString(new File(dir, "out/sub/b.txt")));

        // StreamUtils
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        assertEquals(MD5_HELLO, StreamUtils.copyStreamWithMD5(new ByteArrayInputStream("hello".getBytes()), bos));
        assertEquals("hello", bos.toString());
        // Reads exactly 5 bytes; the limit of 64 below is above the 11 bytes present.
        assertEquals("hello", StreamUtils.readToStringUpTo(new ByteArrayInputStream("hello world".getBytes()), 5));
        assertEquals("hello world", StreamUtils.readToString(new ByteArrayInputStream("hello world".getBytes()), 64));

        // StringList
        StringList sl = new StringList();
        sl.setCharset(StandardCharsets.UTF_8);
        sl.add("A=1");
        sl.add("b=x=y");
        sl.add("flag");
        sl.add("a=2");
        // Adds a new line for c; UTF-8 on save and load keeps the ž intact.
        sl.setValue("c", "ž");
        File slFile = new File(dir, "s.txt");
        sl.saveToFile(slFile);
        StringList loaded = new StringList();
        loaded.setCharset(StandardCharsets.UTF_8);
        loaded.loadFromFile(slFile);
        assertEquals(sl, loaded);
        // Lookup ignores case and splits at the first =, so B finds b and gets x=y.
        assertEquals("x=y", loaded.getValue("B"));
        assertEquals("ž", loaded.getValue("c"));
        // With the last flag true, A=1 and a=2 merge into one key keeping the first spelling and,
        // with Replace, the last value; flag gets an empty value.
        assertEquals(Map.of("A", "2", "b", "x=y", "flag", "", "c", "ž"),
                loaded.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.AddEmpty, true));

        // XML
        XML xml = new XML();
        Element item = xml.newChildElement(xml.newDocument("root"), "item");
        item.setAttribute("id", "7");
        item.setTextContent("seven");
        XML read = new XML();
        // Round-trips through text and finds the element by name and attribute value.
        assertEquals("seven", read.findElement(read.readFromString(xml.writeToString()), "item", "id", "7").getTextContent());
        XML withNamespace = new XML("urn:x");
        assertEquals("urn:x", withNamespace.newChildElement(withNamespace.newDocument("root"), "item").getNamespaceURI());
        // The namespace is declared once on root and inherited by item.
        assertTrue(withNamespace.writeToString().endsWith("<root xmlns=\"urn:x\"><item/></root>"), withNamespace.writeToString());

        // CsvReader
        File csv = new File(dir, "c.csv");
        // The quoted field keeps its semicolon, and doubled quotes become one.
        Files.writeString(csv.toPath(), "name;note\n\"a;b\";\"say \"\"hi\"\"\"\n");
        try (CsvReader reader = new CsvReader(csv, ';', true, StandardCharsets.UTF_8)) {
            assertTrue(reader.nextLine());
            assertEquals("a;b", reader.get("name"));
            assertEquals("say \"hi\"", reader.get("note"));
            assertFalse(reader.nextLine());
        }

        // VersionInfo
        File ver = new File(dir, "version.txt");
        // The number comes from the part after r in the first line; the branch from the second
        // line.
        Files.writeString(ver.toPath(), "1.4.r345\nmain\n");
        VersionInfo info = VersionInfo.fromFile(ver);
        assertEquals(345, info.getNumber());
        assertEquals("main", info.getBranch());
    }

    @Test
    void stringListNameValueLines() {
        StringList sl = new StringList();
        sl.add("a=");
        sl.add("k=v=w");
        sl.setValue("a", "1");
        // setValue replaces the existing a line, so the count stays 2.
        assertEquals(2, sl.count());
        assertEquals("1", sl.getValue("a"));
        assertEquals("v=w", sl.getValueFromIndex(1));
    }

    @Test
    void copyStreamStopsAtLengthAboveTwoGigabytes() throws IOException {
        // 2^31+10 is above the int maximum; the source holds 5000 more bytes, so the copy must
        // stop at length, not at end of stream.
        long length = (1L << 31) + 10;
        long[] left = {length + 5000}, written = {0};
        InputStream zeros = new InputStream() {
            @Override public int read() { return left[0]-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left[0] <= 0) return -1;
                // Returns at most what is left, so the source ends after exactly its byte count.
                int n = (int) Math.min(len, left[0]);
                left[0] -= n;
                return n;
            }
        };
        StreamUtils.copyStream(zeros, new OutputStream() {
            @Override public void write(int b) { written[0]++; }
            @Override public void write(byte[] b, int off, int len) { written[0] += len; }
        }, length);
        assertEquals(length, written[0]);
    }

    @Test
    void retriesLimitsAndStringListErrors(@TempDir File dir) {
        int[] calls = {0};
        assertEquals("ok", RepeatableActionUtils.repeat(() -> {
            // Throws on the first two calls, so repeat must retry until the third.
            if (++calls[0] < 3) throw new IOException("busy");
            return "ok";
        }));
        assertEquals(3, calls[0]);
        // A missing file raises an unchecked exception.
        assertThrows(RuntimeException.class, () -> FileUtils.readString(new File(dir, "missing")));

        assertThrows(RuntimeException.class,
                () -> StreamUtils.readToString(new ByteArrayInputStream("hello world".getBytes()), 5));
        // Asking for 5 bytes from 3 fails.
        assertThrows(IOException.class, () -> StreamUtils.readBytes(new ByteArrayInputStream("abc".getBytes()), 5));

        StringList sl = new StringList();
        sl.add("k=1");
        sl.add("K=2");
        sl.add("bare");
        assertThrows(StringListError.class,
                () -> sl.map(StringListDuplicateAction.ThrowError, StringListEmptyValueAction.AddEmpty, true));
        assertEquals(Map.of("k", "1", "K", "2"),
                sl.map(StringListDuplicateAction.ThrowError, StringListEmptyValueAction.Skip, false));
        assertThrows(StringListError.class,
                () -> sl.map(StringListDuplicateAction.Replace, StringListEmptyValueAction.ThrowError, false));
    }
}
