/*
 * Stand-in for the file-transfer server that eu.prideno.common.net.files.FileTransfer's
 * upload, download, sendForId and getById talk to. The real server is not part of this project;
 * this small program answers those four requests with the project's own
 * SocketIO and FileTransfer transfer units, keeping the files in a folder:
 *
 *   upload   args[0] (or, without arguments, the sent file name) is stored as <folder>/<name>
 *   download args[0] names the file <folder>/<name> that is sent back (Normal)
 *   send+id  a new id is answered, the file is stored as <folder>/ids/<id>/data, the name it was
 *            sent with as <folder>/ids/<id>/name
 *   get+id   the file of that id is sent (Zip) under the name it was sent with; once the getter
 *            confirms, get+id removes it, peek+id keeps it
 *
 * An unknown request, id or file is answered with an error text instead of "ok".
 * Start (after mvn compile): java -cp target/classes stubs/file-transfer-server/FileTransferServer.java <port> <folder>
 */

import eu.prideno.common.net.SocketIO;
import eu.prideno.common.net.files.FileTransfer;
import eu.prideno.common.net.files.FileTransferType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class FileTransferServer {
    /** Files still arriving, by id or by "file:" and name; a get or download of one waits for it. */
    private static final Map<String, CountDownLatch> RECEIVING = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        new File(folder, "ids").mkdirs();
        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("File-transfer stand-in on port " + serverSocket.getLocalPort() + ", keeping files in " + folder.getAbsolutePath());
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> {
                    try (SocketIO sio = new SocketIO(socket)) {
                        String request = sio.readString(64);
                        System.out.println(request + " from " + sio.getHostInfo() + ": " + handle(request, sio, folder));
                    } catch (Exception ex) {
                        System.out.println("Transfer failed: " + ex);
                    }
                }).start();
            }
        }
    }

    private static String handle(String request, SocketIO sio, File folder) throws IOException {
        switch (request) {
            case "upload": {
                String[] arguments = readArguments(sio);
                String key = arguments.length > 0 ? "file:" + safeName(arguments[0]) : null;
                CountDownLatch received = new CountDownLatch(1);
                if (key != null) RECEIVING.put(key, received);
                sio.writeString("ok");
                String[] sentName = new String[1];
                File part = File.createTempFile("upload", ".part", folder);
                try {
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        FileTransfer.recvSingleFromSocket(sio, fos, null, name -> sentName[0] = name);
                    }
                    File target = new File(folder, safeName(arguments.length > 0 ? arguments[0] : sentName[0]));
                    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return "stored " + target;
                } finally {
                    part.delete();
                    if (key != null) RECEIVING.remove(key, received);
                    received.countDown();
                }
            }
            case "download": {
                String[] arguments = readArguments(sio);
                if (arguments.length > 0) awaitReceived("file:" + safeName(arguments[0]));
                File source = arguments.length > 0 ? new File(folder, safeName(arguments[0])) : null;
                if (source == null || !source.isFile()) {
                    sio.writeString("File not found");
                    return "file not found";
                }
                sio.writeString("ok");
                FileTransfer.sendSingleToSocket(FileTransferType.Normal, sio, source);
                return "sent " + source;
            }
            case "send+id": {
                String id = UUID.randomUUID().toString();
                File dir = new File(folder, "ids/" + id);
                dir.mkdirs();
                CountDownLatch received = new CountDownLatch(1);
                RECEIVING.put(id, received);
                try {
                    sio.writeString("ok");
                    sio.writeString(id);
                    String[] sentName = new String[1];
                    try (FileOutputStream fos = new FileOutputStream(new File(dir, "data"))) {
                        FileTransfer.recvSingleFromSocket(sio, fos, null, name -> sentName[0] = name);
                    }
                    Files.writeString(new File(dir, "name").toPath(), sentName[0]);
                    return "stored " + dir + " (" + sentName[0] + ")";
                } finally {
                    RECEIVING.remove(id);
                    received.countDown();
                }
            }
            case "get+id":
            case "peek+id": {
                String id = sio.readString(64);
                awaitReceived(id);
                File dir = new File(folder, "ids/" + id);
                File data = new File(dir, "data"), name = new File(dir, "name");
                if (!id.matches("[0-9a-f-]+") || !name.isFile()) {
                    sio.writeString("Unknown id " + id);
                    return "unknown id " + id;
                }
                sio.writeString("ok");
                try (FileInputStream fis = new FileInputStream(data)) {
                    FileTransfer.sendSingleToSocket(FileTransferType.Zip, sio, fis, data.length(), Files.readString(name.toPath()));
                }
                if (!sio.readString(16).equals("ok")) {
                    return "not confirmed " + id;
                }
                if (request.equals("get+id")) {
                    name.delete();
                    data.delete();
                    dir.delete();
                    return "sent and removed " + id;
                }
                return "sent " + id;
            }
            default:
                sio.writeString("Unknown request " + request);
                return "unknown request";
        }
    }

    private static void awaitReceived(String key) throws IOException {
        CountDownLatch receiving = RECEIVING.get(key);
        if (receiving != null) {
            try {
                receiving.await();
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
    }

    private static String[] readArguments(SocketIO sio) throws IOException {
        int count = sio.readInt();
        if (count < 0 || count > 64) {
            throw new IOException("Invalid argument count " + count);
        }
        String[] arguments = new String[count];
        for (int i = 0; i < count; i++) {
            arguments[i] = sio.readString(4096);
        }
        return arguments;
    }

    /** Keeps only the last part of a path, so that nothing is written outside the folder. */
    private static String safeName(String name) throws IOException {
        String safe = new File(name).getName();
        if (safe.isEmpty() || safe.equals("..") || safe.equals(".") || safe.equals("ids")) {
            throw new IOException("Invalid file name " + name);
        }
        return safe;
    }
}
