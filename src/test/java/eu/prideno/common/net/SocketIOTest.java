/*
 * Connects two SocketIO ends through a ServerSocket on an ephemeral localhost port, one end
 * writing and the other reading on the same thread. Each group of values is read back in the order
 * written and compared: lines, 16-, 32-, 48- and 64-bit integers, strings including null, a typed
 * recordset, a stream and a file with their length prefixes, and finally the byte counters after a
 * reset.
 */
package eu.prideno.common.net;

import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetFieldType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SocketIOTest {

    /** Framing between two ends over localhost (job 4). */
    @Test
    void framingOverLocalhost(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free port. The client socket connects before accept()
        // runs, which the listen backlog allows.
        try (ServerSocket ss = new ServerSocket(0);
             SocketIO w = new SocketIO(new Socket("localhost", ss.getLocalPort()));
             SocketIO r = new SocketIO(ss.accept())) {
            // a value written right after the first line is read intact (lines used to end "\n\r")
            w.writeLine("first line");
            w.writeInt(-2);
            assertEquals("first line", r.readLine());
            assertEquals(-2, r.readInt());
            w.writeLine("second");
            w.writeInt16(-1111);
            // -(2^40) - 5 needs more than 32 bits but fits in 48, so it checks that the sign
            // survives the 48-bit form.
            w.writeInt48(-(1L << 40) - 5);
            w.writeLong(Long.MIN_VALUE + 7);
            // Accented characters check that multi-byte characters pass through the string
            // encoding intact.
            w.writeString("žluťoučký kůň");
            // A null string is expected to read back as an empty string.
            w.writeString(null);
            assertEquals("second", r.readLine());
            assertEquals(-1111, r.readInt16());
            assertEquals(-(1L << 40) - 5, r.readInt48());
            assertEquals(Long.MIN_VALUE + 7, r.readLong());
            assertEquals("žluťoučký kůň", r.readString());
            assertEquals("", r.readString());

            DynamicRecordset rs = new DynamicRecordset().addField("name").addField("n", RecordsetFieldType.IntegerField);
            rs.addRow().addCell("a").addCell(1);
            rs.addRow().addCell("b").addCell(2);
            w.writeRecordset(rs);
            Recordset back = r.readRecordset();
            assertEquals(2, back.getRowCount());
            // The integer field type crosses the connection along with the values.
            assertEquals(RecordsetFieldType.IntegerField, back.getFieldType(1));
            back.last();
            assertEquals("b", back.getValue("name"));
            assertEquals(2, back.getInteger("n"));

            byte[] data = new byte[20000];
            new java.util.Random(3).nextBytes(data);
            File in = dir.resolve("in.bin").toFile(), out = dir.resolve("out.bin").toFile(), out2 = dir.resolve("out2.bin").toFile();
            Files.write(in.toPath(), data);
            w.writeStream(new ByteArrayInputStream(data), data.length);
            // readFile consumes what writeStream produced. writeFile sends a long length first,
            // which the test reads by hand so that readToFile then copies exactly that many bytes.
            r.readFile(out);
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            w.writeFile(in);
            assertEquals(data.length, r.readLong());
            r.readToFile(out2.getPath(), data.length);
            assertArrayEquals(data, Files.readAllBytes(out2.toPath()));

            w.resetCounters();
            r.resetCounters();
            w.writeLine("abc");
            assertEquals("abc", r.readLine());
            // "abc" plus a two-byte line end makes 5, counted the same on both ends once the
            // counters are reset.
            assertEquals(5, w.getUploadedBytes());
            assertEquals(5, r.getDownloadedBytes());
        }
    }
}
