/*
 * Moves one file's bytes between two peers over a TCP socket, either raw or packed as a one-entry
 * zip stream. The public entry points open or accept a single connection, write or expect a
 * command word ("send", "upload", "download", "send+id", "get+id" or "peek+id") plus any arguments
 * and server replies, then hand the SocketIO to sendSingleToSocket or recvSingleFromSocket. Those
 * two keep one wire order: the sender's nonce and keyed MD5, the receiver's check and its own
 * pair, then version, size, type tag, name and body. Sockets and streams opened here are closed by
 * try-with-resources, while streams passed in by callers are left open.
 */
package eu.prideno.common.net.files;

import eu.prideno.common.net.SocketIO;
import eu.prideno.common.utils.StringUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Security note: This class provides mutual-authentication with a shared key
 * but provides neither encryption nor privacy. All data transferred to or from
 * this class is shared in plain-text.
 */
public class FileTransfer {

    /**
     * Both sides prefix each nonce with this key before hashing, so peers holding different values
     * fail with "Authentication failure" before any file data moves.
     */
    public static final String DGFT_SHARED_KEY = "SHARED_KEY_PLACEHOLDER";

    public static void send(FileTransferType ftt, File f, String serverName, int port) throws IOException {
        send(ftt, f, serverName, port, null);
    }

    /**
     * Only the file's length and its name without directories go on the wire; the stream opened
     * here is closed after the transfer, whether or not it succeeded.
     */
    public static void send(FileTransferType ftt, File f, String serverName, int port, ProgressIndicator progressIndicator) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            send(ftt, fis, f.length(), f.getName(), serverName, port, progressIndicator);
        }
    }

    /**
     * Client half of the send/recv pair: it connects out and speaks first with "send", which recv
     * checks for before reading anything else.
     */
    public static void send(FileTransferType ftt, InputStream is, long size, String name, String serverName, int port, ProgressIndicator progressIndicator) throws IOException {
        try (Socket socket = new Socket(serverName, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                sio.writeString("send");
                sendSingleToSocket(ftt, sio, size, name, progressIndicator, is, null);
            }
        }
    }

    /**
     * Accepts exactly one connection, and the ServerSocket is closed on return, so every call
     * binds the port again; the result is the File written in the working directory.
     */
    public static File recv(int port, ProgressIndicator progressIndicator, NameListener nameListener) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            try (Socket socket = serverSocket.accept()) {
                try (SocketIO sio = new SocketIO(socket)) {
                    if (!sio.readString().equals("send")) {
                        throw new IOException("Connection failure");
                    }
                    return recvSingleFromSocket(sio, progressIndicator, nameListener);
                }
            }
        }
    }

    /**
     * Counterpart of serve: it connects out but lets the listening side speak first, and any
     * opening word other than "send" ends the call.
     */
    public static File get(String serverAddress, int port, ProgressIndicator progressIndicator, NameListener nameListener) throws IOException {
        try (Socket socket = new Socket(serverAddress, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                if (!sio.readString().equals("send")) {
                    throw new IOException("Connection failure");
                }
                return recvSingleFromSocket(sio, progressIndicator, nameListener);
            }
        }
    }

    public static void serve(FileTransferType ftt, File f, int port) throws IOException {
        serve(ftt, f, port, null);
    }

    public static void serve(FileTransferType ftt, File f, int port, ProgressIndicator progressIndicator) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            serve(ftt, fis, f.length(), f.getName(), port, progressIndicator);
        }
    }

    /**
     * Listening half of the serve/get pair: it waits for one get caller, then announces "send" and
     * streams the data.
     */
    public static void serve(FileTransferType ftt, InputStream is, long size, String name, int port, ProgressIndicator progressIndicator) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            try (Socket socket = serverSocket.accept()) {
                try (SocketIO sio = new SocketIO(socket)) {
                    sio.writeString("send");
                    sendSingleToSocket(ftt, sio, size, name, progressIndicator, is, null);
                }
            }
        }
    }

    public static void upload(FileTransferType ftt, File f, String serverName, int port, String[] arguments) throws IOException {
        upload(ftt, f, serverName, port, arguments, null);
    }

    public static void upload(FileTransferType ftt, File f, String serverName, int port, String[] arguments, ProgressIndicator progressIndicator) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            upload(ftt, fis, f.length(), f.getName(), serverName, port, arguments, progressIndicator);
        }
    }

    /**
     * The argument count goes first, then each string; null arguments are sent as a count of 0.
     * Any reply other than "ok" becomes the exception message and no file data is sent.
     */
    public static void upload(FileTransferType ftt, InputStream is, long size, String name, String serverName, int port, String[] arguments, ProgressIndicator progressIndicator) throws IOException {
        try (Socket socket = new Socket(serverName, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                sio.writeString("upload");
                int numArgs = 0;
                if (arguments != null) {
                    numArgs = arguments.length;
                }
                sio.writeInt(numArgs);
                for (int x = 0; x < numArgs; x++) {
                    sio.writeString(arguments[x]);
                }
                String command = sio.readString();
                if (!command.equals("ok")) {
                    throw new IOException("Server: " + command);
                }
                sendSingleToSocket(ftt, sio, size, name, progressIndicator, is, null);
            }
        }
    }

    public static void download(File f, String serverName, int port, String[] arguments) throws IOException {
        download(f, serverName, port, arguments, null);
    }

    public static void download(File f, String serverName, int port, String[] arguments, ProgressIndicator progressIndicator) throws IOException {
        // f is opened, and so created or emptied, before the connection is made.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            download(fos, serverName, port, arguments, progressIndicator);
        }
    }

    /**
     * The received data goes into os, which recvSingleFromSocket neither closes nor checks for an
     * existing file; the File it returns is not used here.
     */
    public static void download(OutputStream os, String serverName, int port, String[] arguments, ProgressIndicator progressIndicator) throws IOException {
        try (Socket socket = new Socket(serverName, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                sio.writeString("download");
                String command;
                int numArgs = 0;
                if (arguments != null) {
                    numArgs = arguments.length;
                }
                sio.writeInt(numArgs);
                for (int x = 0; x < numArgs; x++) {
                    sio.writeString(arguments[x]);
                }
                command = sio.readString();
                if (!command.equals("ok")) {
                    throw new IOException("Server: " + command);
                }
                recvSingleFromSocket(sio, os, progressIndicator);
            }
        }
    }

    public static String sendForId(FileTransferType ftt, File f, String serverName, int port, IdListener idListener) throws IOException {
        return sendForId(ftt, f, serverName, port, null, idListener);
    }

    public static String sendForId(FileTransferType ftt, File f, String serverName, int port, ProgressIndicator progressIndicator, IdListener idListener) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            return sendForId(ftt, fis, f.length(), f.getName(), serverName, port, progressIndicator, idListener);
        }
    }

    /**
     * The server hands back an id before any data, and the listener hears it before the first byte
     * is sent, so the id can be passed on while the upload runs.
     */
    public static String sendForId(FileTransferType ftt, InputStream is, long size, String name, String serverName, int port, ProgressIndicator progressIndicator, IdListener idListener) throws IOException {
        try (Socket socket = new Socket(serverName, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                sio.writeString("send+id");
                String command = sio.readString();
                if (!command.equals("ok")) {
                    throw new IOException("Server: " + command);
                }
                String id = sio.readString();
                if (idListener != null) {
                    idListener.idObtained(id);
                }
                sendSingleToSocket(ftt, sio, size, name, progressIndicator, is, null);
                return id;
            }
        }
    }

    /**
     * clear selects "get+id" over "peek+id"; after the whole file has arrived, "ok" is written
     * back to the server as an acknowledgement.
     */
    public static File getById(String serverName, int port, String id, ProgressIndicator progressIndicator, NameListener nameListener, boolean clear) throws IOException {
        try (Socket socket = new Socket(serverName, port)) {
            try (SocketIO sio = new SocketIO(socket)) {
                sio.writeString(clear ? "get+id" : "peek+id");
                sio.writeString(id);
                String command = sio.readString();
                if (!command.equals("ok")) {
                    throw new IOException("Server: " + command);
                }
                File f = recvSingleFromSocket(sio, progressIndicator, nameListener);
                sio.writeString("ok");
                return f;
            }
        }
    }

    /**
     * Overloads without an OutputStream write into a new file in the working directory named after
     * the sender's name.
     */
    public static File recvSingleFromSocket(SocketIO sio) throws IOException {
        return recvSingleFromSocket(sio, null, null, null);
    }

    public static File recvSingleFromSocket(SocketIO sio, ProgressIndicator progressIndicator) throws IOException {
        return recvSingleFromSocket(sio, null, progressIndicator, null);
    }

    public static File recvSingleFromSocket(SocketIO sio, ProgressIndicator progressIndicator, NameListener nameListener) throws IOException {
        return recvSingleFromSocket(sio, null, progressIndicator, nameListener);
    }

    public static File recvSingleFromSocket(SocketIO sio, OutputStream os) throws IOException {
        return recvSingleFromSocket(sio, os, null, null);
    }

    public static File recvSingleFromSocket(SocketIO sio, OutputStream os, ProgressIndicator progressIndicator) throws IOException {
        return recvSingleFromSocket(sio, os, progressIndicator, null);
    }

    public static File recvSingleFromSocket(SocketIO sio, OutputStream os, ProgressIndicator progressIndicator, NameListener nameListener) throws IOException {
        // Mutual authentication: each side sends a nonce and its hash salted with the shared key
        Random ran = new SecureRandom();
        String ourSecret = java.lang.Long.toString(ran.nextLong());
        String ourSecretHash = StringUtils.calculateMD5(DGFT_SHARED_KEY + ourSecret);
        // The receiver reads first while the sender writes first; if both sides waited to read,
        // the handshake would block.
        String secret = sio.readString();
        String hash = sio.readString();
        if (!hash.equals(StringUtils.calculateMD5(DGFT_SHARED_KEY + secret))) {
            throw new IOException("Authentication failure");
        }
        // Our pair is sent only after the peer's hash matches, so a peer with the wrong key never
        // gets our nonce.
        sio.writeString(ourSecret);
        sio.writeString(ourSecretHash);
        // Versions 1 and 2 are accepted; version 1 carries no type tag and always means Normal,
        // which sendSingleToSocket never sends since it writes 2.
        int requestedTransferVersion = sio.readInt16();
        FileTransferType ftt;
        if (!(requestedTransferVersion > 0 && requestedTransferVersion <= 2)) {
            throw new IOException("Unsupported file-transfer protocol version: " + requestedTransferVersion);
        }
        // The size comes before the tag, matching the order in which sendSingleToSocket writes
        // them.
        long fileLen = sio.readInt48();
        if (requestedTransferVersion == 1) {
            ftt = FileTransferType.Normal;
        } else {
            ftt = FileTransferType.getByTag(sio.readString(256));
        }
        // A bound of 4096 is passed when reading the name, and 256 for the tag above.
        String fileNameString = sio.readString(4096);
        // only the name part of what the sender gives, so the file stays in the working directory
        File f = new File(new File(fileNameString).getName());
        // The listener gets the name exactly as sent, not the stripped name used for the local
        // file.
        if (nameListener != null) {
            nameListener.nameObtained(fileNameString);
        }
        int readBlockSize = 65536;
        byte[] bb = new byte[readBlockSize];
        long x = 0L;
        OutputStream fos;
        // With no caller stream, an existing file of that name is refused rather than overwritten.
        if (os == null) {
            if (f.exists()) {
                throw new IOException("File " + fileNameString + " already exists");
            }
            fos = new FileOutputStream(f);
        } else {
            fos = os;
        }
        try {
            switch (ftt) {
                case Normal:
                    writeToStreamNormal(x, fileLen, progressIndicator, readBlockSize, sio, bb, fos);
                    break;
                case Zip:
                    writeToStreamZip(x, fileLen, progressIndicator, readBlockSize, sio, bb, fos);
                    break;
                default:
                    throw new IOException("Unsupported file-transfer type");
            }
            // The loops report only before each block, never at their end; for fileLen 100000 they
            // report 0 and 65536, and this adds 100000.
            if (progressIndicator != null) {
                progressIndicator.position(fileLen, fileLen);
            }
        } finally {
            // Only the stream opened here is closed; a caller's os stays open for the caller to
            // close.
            if (os == null) {
                fos.close();
            }
        }
        return f;
    }

    /**
     * Reads straight from the socket's input stream, asking for at most what is left; for fileLen
     * 100000 it asks for 65536, then 34464, looping again whenever read returns fewer bytes.
     */
    private static void writeToStreamNormal(long x, long fileLen, ProgressIndicator pi, int readBlockSize, SocketIO sio, byte[] bb, OutputStream fos) throws IOException {
        int actualRead;
        long limit;
        while (x < fileLen) {
            if (pi != null) {
                pi.position(x, fileLen);
            }
            limit = fileLen - x;
            if (limit > readBlockSize) {
                limit = readBlockSize;
            }
            // This bypasses SocketIO's framed reads, because the body is raw bytes with no length
            // prefix of its own.
            actualRead = sio.inputStream.read(bb, 0, (int) limit);
            if (actualRead < 0) {
                throw new IOException("End of stream reached before the end of the file");
            }
            fos.write(bb, 0, actualRead);
            x += actualRead;
        }
    }

    private static void writeToStreamZip(long x, long fileLen, ProgressIndicator pi, int readBlockSize, SocketIO sio, byte[] bb, OutputStream fos) throws IOException {
        int actualRead;
        // the zip streams must not close the socket's streams; the socket is read at most 64 bytes at a time, fewer than
        // the zip's end after its data, so the inflater's read-ahead never passes the end of the zip
        try (var zis = new ZipInputStream(new FilterInputStream(sio.inputStream) {
            public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, Math.min(len, 64)); }
            public void close() {}
        }) {
            /** Reads the zip's end after its entry: central directory headers, zip64 end records and the end record. */
            void readCentralDirectory() throws IOException {
                // in here is the zip stream's own source field, so reading resumes where the
                // entry's data ended.
                DataInputStream d = new DataInputStream(in);
                // 42 bytes is the rest of a central directory header after its 4-byte signature.
                ByteBuffer h = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);
                while (true) {
                    // Zip stores signatures little-endian while readInt is big-endian, so the
                    // bytes are reversed before the compare.
                    int signature = Integer.reverseBytes(d.readInt());
                    if (signature == 0x02014b50) { // central directory header, then its name, extra field and comment
                        d.readFully(h.array(), 0, 42);
                        // The three 16-bit lengths sit at header offsets 28, 30 and 32, which are
                        // 24, 26 and 28 after the signature; a name of 7 bytes with no extra field
                        // or comment skips 7.
                        d.skipNBytes(h.getChar(24) + h.getChar(26) + h.getChar(28));
                    } else if (signature == 0x06064b50) { // zip64 end record
                        // A zip64 end record's leading 8-byte size counts the bytes that follow
                        // it, so it is skipped whole.
                        d.skipNBytes(Long.reverseBytes(d.readLong()));
                    } else if (signature == 0x07064b50) { // zip64 end locator
                        d.skipNBytes(16);
                    } else if (signature == 0x06054b50) { // end record, then its comment
                        // The end record's 18 bytes after its signature end with the comment
                        // length at offset 16; a length of 0 skips nothing and ends the read.
                        d.readFully(h.array(), 0, 18);
                        d.skipNBytes(h.getChar(16));
                        return;
                    } else {
                        throw new ZipException("Unexpected zip header " + Integer.toHexString(signature));
                    }
                }
            }
        }) {
            // Only the first entry is read, and its name is ignored; the file name came in the
            // header.
            zis.getNextEntry();
            while (x < fileLen) {
                if (pi != null) {
                    pi.position(x, fileLen);
                }
                // The read is not capped at what remains; the loop runs until at least fileLen
                // decompressed bytes are written.
                actualRead = zis.read(bb, 0, readBlockSize);
                if (actualRead < 0) {
                    throw new IOException("End of stream reached before the end of the file");
                }
                fos.write(bb, 0, actualRead);
                x += actualRead;
            }
            // Reading to -1 lets the zip stream finish the entry and consume what trails its data.
            while (zis.read(bb, 0, readBlockSize) >= 0) {
            }
            // Consuming the zip's end leaves the socket just past the zip, so whatever reads the
            // connection next does not meet leftover zip bytes.
            zis.readCentralDirectory();
        }
    }

    public static void sendSingleToSocket(FileTransferType ftt, SocketIO sio, InputStream is, long fileSize) throws IOException {
        // The receiver is told the name "file".
        sendSingleToSocket(ftt, sio, fileSize, "file", null, is, null);
    }

    public static void sendSingleToSocket(FileTransferType ftt, SocketIO sio, File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            sendSingleToSocket(ftt, sio, f.length(), f.getName(), null, fis, null);
        }
    }

    public static void sendSingleToSocket(FileTransferType ftt, SocketIO sio, File f, ProgressIndicator progressIndicator) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            sendSingleToSocket(ftt, sio, f.length(), f.getName(), progressIndicator, fis, null);
        }
    }

    public static void sendSingleToSocket(FileTransferType ftt, SocketIO sio, InputStream is, long fileSize, String nameOfFile) throws IOException {
        sendSingleToSocket(ftt, sio, fileSize, nameOfFile, null, is, null);
    }

    /**
     * readLimiter can only be passed through this overload, and every caller in this class passes
     * null.
     */
    public static void sendSingleToSocket(FileTransferType ftt, SocketIO sio, long fileSize, String nameOfFile, ProgressIndicator progressIndicator, InputStream is, ReadLimiter readLimiter) throws IOException {
        Random ran = new SecureRandom();
        String ourSecret = java.lang.Long.toString(ran.nextLong());
        String ourSecretHash = StringUtils.calculateMD5(DGFT_SHARED_KEY + ourSecret);
        sio.writeString(ourSecret);
        sio.writeString(ourSecretHash);
        String secret = sio.readString();
        String hash = sio.readString();
        if (!hash.equals(StringUtils.calculateMD5(DGFT_SHARED_KEY + secret))) {
            throw new IOException("Authentication failure");
        }
        // These four fields must stay in this order, since recvSingleFromSocket reads version,
        // size, tag and name one after another.
        sio.writeInt16(2); // version
        sio.writeInt48(fileSize);
        sio.writeString(ftt.getTag());
        sio.writeString(nameOfFile);
        switch (ftt) {
            case Normal:
                sendSingleToSocketNormal(sio, fileSize, nameOfFile, progressIndicator, readLimiter, is);
                break;
            case Zip:
                sendSingleToSocketZip(sio, fileSize, nameOfFile, progressIndicator, readLimiter, is);
                break;
            default:
                throw new IOException("Unknown transfer type");
        }
    }

    /**
     * Sends the source bytes as they are, in blocks of at most 65536; is is read but not closed
     * here.
     */
    private static void sendSingleToSocketNormal(SocketIO sio, long fileSize, String nameOfFile, ProgressIndicator progressIndicator, ReadLimiter readLimiter, InputStream is) throws IOException {
        int writeBlockSize = 65536;
        long readLimit = 0;
        byte[] bb = new byte[writeBlockSize];
        for (long x = 0; x < fileSize; ) {
            if (progressIndicator != null) {
                progressIndicator.position(x, fileSize);
            }
            long writeRequested = fileSize - x;
            if (writeRequested > writeBlockSize) {
                writeRequested = writeBlockSize;
            }
            // The sender waits until the limiter allows the whole block: at x 65536 with a
            // 65536-byte block and a limit of 100000, it sleeps and polls until the limit reaches
            // 131072.
            if (readLimiter != null) {
                readLimit = readLimiter.getReadLimit();
                while (readLimit < x + writeRequested) {
                    sleepWaitingForNewLimit();
                    readLimit = readLimiter.getReadLimit();
                }
            }
            // Fewer bytes than asked only shorten this block; the loop asks again until fileSize
            // bytes have been sent.
            int actualWrite = is.read(bb, 0, (int) writeRequested);
            if (actualWrite < 0) {
                throw new IOException("End of the source reached before the file size");
            }
            sio.outputStream.write(bb, 0, actualWrite);
            x += actualWrite;
        }
    }

    /**
     * Packs the source into one deflated zip entry written straight onto the socket stream; the
     * size sent in the header is the uncompressed size.
     */
    private static void sendSingleToSocketZip(SocketIO sio, long fileSize, String nameOfFile, ProgressIndicator progressIndicator, ReadLimiter readLimiter, InputStream is) throws IOException {
        int writeBlockSize = 65536;
        long readLimit = 0;
        byte[] bb = new byte[writeBlockSize];
        long x = 0;
        try (ZipOutputStream zos = new ZipOutputStream(new FilterOutputStream(sio.outputStream) {
            // FilterOutputStream's own array write goes one byte at a time, so the array is passed
            // through whole.
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            // Closing the zip stream still finishes the zip and writes its end records, but the
            // socket's stream stays open.
            public void close() {}
        })) {
            // The entry name is fixed; the real name travels in the header, and the receiver
            // ignores this one.
            String onlyZipEntryName = "content";
            ZipEntry ze = new ZipEntry(onlyZipEntryName);
            zos.putNextEntry(ze);
            while (x < fileSize) {
                if (progressIndicator != null) {
                    progressIndicator.position(x, fileSize);
                }
                long writeRequested = fileSize - x;
                if (writeRequested > writeBlockSize) {
                    writeRequested = writeBlockSize;
                }
                if (readLimiter != null) {
                    readLimit = readLimiter.getReadLimit();
                    while (readLimit < x + writeRequested) {
                        sleepWaitingForNewLimit();
                        readLimit = readLimiter.getReadLimit();
                    }
                }
                int actualWrite = is.read(bb, 0, (int) writeRequested);
                if (actualWrite < 0) {
                    throw new IOException("End of the source reached before the file size");
                }
                zos.write(bb, 0, actualWrite);
                x += actualWrite;
            }
            zos.closeEntry();
        }
    }

    /**
     * Polls once a second; an interrupt ends the wait as an IOException carrying the
     * InterruptedException as its cause.
     */
    private static void sleepWaitingForNewLimit() throws IOException {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            throw new IOException("Interrupted", ex);
        }
    }
}
