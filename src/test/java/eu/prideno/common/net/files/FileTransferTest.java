/*
 * Exercises FileTransfer between two ends in this JVM and against a separate server process.
 * Receiving or serving runs on a CompletableFuture thread while the test thread sends or fetches,
 * and whenListening retries the connecting side until the other side listens. freePort opens and
 * closes a ServerSocket on port 0, so the port is only likely to be free when reused. Test data
 * are pseudo-random bytes seeded by their size. The cases cover Zip and Normal transfers, the
 * bytes that follow a Zip transfer, sources shorter than announced, and upload, download and
 * id-based fetches.
 */
package eu.prideno.common.net.files;

import eu.prideno.common.net.SocketIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FileTransferTest {

    /**
     * Lets connection lambdas throw IOException, which Supplier cannot.
     */
    interface Connect<T> {
        T run() throws IOException;
    }

    /** Repeats a connection until the other end listens. */
    static <T> T whenListening(Connect<T> connect) throws Exception {
        // Only ConnectException is retried, with 25 ms between tries. The 202nd failure is
        // rethrown, after about five seconds.
        for (int i = 0; ; i++) {
            try {
                return connect.run();
            } catch (ConnectException ex) {
                if (i > 200)
                    throw ex;
                Thread.sleep(25);
            }
        }
    }

    static int freePort() throws IOException {
        // Closing the socket frees the port for the code under test, so another process could take
        // it in between.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static byte[] data(int size) {
        byte[] d = new byte[size];
        // Seeding with the size makes equal sizes give equal data.
        new Random(size).nextBytes(d);
        return d;
    }

    /** send -> recv (Zip), a Zip transfer followed by a string, and serve -> get (Normal) between two ends of this code. */
    @Test
    void pushAndPullBetweenTwoEnds(@TempDir Path dir) throws Exception {
        // the receiving end creates the file in its working directory under the name part of what the sender gives,
        // even if that is a path to elsewhere
        byte[] d = data(200_000);
        int port = freePort();
        // The sender announces a full path inside the temp directory; the receiver is expected to
        // use only its last name part.
        String pushedName = dir.resolve("pushed-" + port + ".bin").toString();
        List<String> names = new ArrayList<>();
        Future<File> received = CompletableFuture.supplyAsync(() -> {
            try {
                // The third argument collects the names the sender announced, and the result is
                // the file created.
                return FileTransfer.recv(port, null, names::add);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        List<Long> positions = new ArrayList<>();
        whenListening(() -> {
            FileTransfer.send(FileTransferType.Zip, new ByteArrayInputStream(d), d.length, pushedName,
                    "localhost", port, (done, total) -> positions.add(done));
            return null;
        });
        File pushed = received.get(30, TimeUnit.SECONDS);
        try {
            // The received file is relative to the working directory, not the temp directory,
            // which is why finally deletes it.
            assertEquals(new File("pushed-" + port + ".bin"), pushed);
            // Nothing may be written at the path the sender gave.
            assertFalse(new File(pushedName).exists());
            assertArrayEquals(d, Files.readAllBytes(pushed.toPath()));
        } finally {
            pushed.delete();
        }
        assertEquals(List.of(pushedName), names);
        // The first progress call reports 0 bytes done.
        assertEquals(0L, positions.get(0));

        // a Zip transfer leaves the connection at the bytes that follow it, and the sender returns normally
        try (ServerSocket listener = new ServerSocket(0)) {
            Future<String> after = CompletableFuture.supplyAsync(() -> {
                try (SocketIO sio = new SocketIO(listener.accept())) {
                    // Reads the transfer into memory, then a string from the same connection. This
                    // only works if the Zip reading stops exactly at the end of its data.
                    FileTransfer.recvSingleFromSocket(sio, new ByteArrayOutputStream());
                    return sio.readString();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            });
            try (SocketIO sio = new SocketIO(new Socket("localhost", listener.getLocalPort()))) {
                // Sends only the first 100 bytes of d and announces 100.
                FileTransfer.sendSingleToSocket(FileTransferType.Zip, sio, new ByteArrayInputStream(d, 0, 100), 100);
                sio.writeString("after");
                assertEquals("after", after.get(10, TimeUnit.SECONDS));
            }
        }

        int port2 = freePort();
        Future<Void> served = CompletableFuture.runAsync(() -> {
            try {
                // serve listens on port2 and sends d in Normal mode under a name in the working
                // directory.
                FileTransfer.serve(FileTransferType.Normal, new ByteArrayInputStream(d), d.length, "pulled-" + port2 + ".bin", port2, null);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        // get is retried until serve listens, and the file it creates is deleted afterwards.
        File pulled = whenListening(() -> FileTransfer.get("localhost", port2, null, null));
        try {
            served.get(30, TimeUnit.SECONDS);
            assertArrayEquals(d, Files.readAllBytes(pulled.toPath()));
        } finally {
            pulled.delete();
        }
    }

    /** A source shorter than the size given fails both ends with an IOException, in Normal and Zip mode. */
    @Test
    void shortSource() throws Exception {
        // 200 bytes are announced but the source stream holds only 100.
        byte[] d = data(200);
        for (FileTransferType ftt : FileTransferType.values()) {
            try (ServerSocket listener = new ServerSocket(0)) {
                Future<Void> received = CompletableFuture.runAsync(() -> {
                    try (SocketIO sio = new SocketIO(listener.accept())) {
                        FileTransfer.recvSingleFromSocket(sio, new ByteArrayOutputStream());
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                });
                try (SocketIO sio = new SocketIO(new Socket("localhost", listener.getLocalPort()))) {
                    assertThrows(IOException.class,
                            () -> FileTransfer.sendSingleToSocket(ftt, sio, new ByteArrayInputStream(d, 0, 100), d.length), ftt.name());
                }
                // Future.get throws ExecutionException, whose cause is the lambda's
                // RuntimeException, whose cause is the receiver's IOException.
                Exception ex = assertThrows(Exception.class, () -> received.get(10, TimeUnit.SECONDS), ftt.name());
                assertInstanceOf(IOException.class, ex.getCause().getCause(), ftt.name());
            }
        }
    }

    /** upload, download, sendForId and getById against the file-transfer stand-in (stubs/file-transfer-server). */
    @Test
    void againstFileTransferServer(@TempDir Path dir) throws Exception {
        Path store = Files.createDirectory(dir.resolve("store"));
        // Starts another JVM that runs a single-file Java source program with this classpath, port
        // 0 and the store directory. Merging stderr makes the first output line the banner.
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "stubs/file-transfer-server/FileTransferServer.java", "0", store.toString()).redirectErrorStream(true).start();
        try {
            String banner = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertNotNull(banner);
            // The port is the number in "… on port N, …". A banner without that text is left
            // unchanged by replaceAll, so parseInt would throw.
            int port = Integer.parseInt(banner.replaceAll(".* on port (\\d+),.*", "$1"));

            byte[] d = data(150_000);
            File source = dir.resolve("source.bin").toFile();
            Files.write(source.toPath(), d);
            FileTransfer.upload(FileTransferType.Normal, source, "localhost", port, new String[]{"kept.bin"});
            File back = dir.resolve("back.bin").toFile();
            FileTransfer.download(back, "localhost", port, new String[]{"kept.bin"});
            assertArrayEquals(d, Files.readAllBytes(back.toPath()));
            IOException missing = assertThrows(IOException.class,
                    () -> FileTransfer.download(new ByteArrayOutputStream(), "localhost", port, new String[]{"none.bin"}, null));
            // A file absent on the server is reported as an IOException whose message starts
            // "Server: ".
            assertTrue(missing.getMessage().startsWith("Server: "));

            // the stand-in answers getById in Zip mode; the file comes in the working directory
            String target = "byId-" + port + ".bin";
            List<String> ids = new ArrayList<>();
            // The id given to the callback must equal the returned one.
            String id = FileTransfer.sendForId(FileTransferType.Zip, new ByteArrayInputStream(d), d.length, target, "localhost", port, null, ids::add);
            assertEquals(List.of(id), ids);
            // After a fetch with false the file can be fetched again. After one with true, a
            // further fetch is expected to fail.
            File peeked = FileTransfer.getById("localhost", port, id, null, null, false);
            try {
                // The result is the bare target name, so the file lands in the working directory.
                assertEquals(target, peeked.getPath());
                assertArrayEquals(d, Files.readAllBytes(peeked.toPath()));
                Files.delete(peeked.toPath());
                assertArrayEquals(d, Files.readAllBytes(FileTransfer.getById("localhost", port, id, null, null, true).toPath()));
            } finally {
                peeked.delete();
            }
            assertThrows(IOException.class, () -> FileTransfer.getById("localhost", port, id, null, null, true));
        } finally {
            // The server process is destroyed and waited for up to ten seconds, so it does not
            // outlive the test.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
