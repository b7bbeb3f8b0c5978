package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.ReadyInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Opens resources from the local copy under srcDebugDir when there is one (so that a developer
 * sees edits without a rebuild), else from the classpath. Resource paths start with "/".
 */
public class JreDebuggableStaticFile {

    /**
     * @return a ReadyInputStream with the length, or null when the resource is not a file
     */
    public static InputStream openFileStream(File srcDebugDir, String resourcePath) {
        // A path ending in "/" names a folder, so nothing is opened and the caller sees not found.
        if (resourcePath.endsWith("/")) return null;
        try {
            // The local copy wins over the classpath; the leading "/" of resourcePath still
            // resolves under srcDebugDir.
            File local = new File(srcDebugDir, resourcePath);
            if (local.isFile()) return new ReadyInputStream(null, new FileInputStream(local), local.length());
            URL url = JreDebuggableStaticFile.class.getResource(resourcePath);
            if (url == null) return null;
            // A classpath folder on disk is checked so that a directory is never opened as a
            // stream.
            if ("file".equals(url.getProtocol())) {
                File file = Paths.get(url.toURI()).toFile();
                return file.isFile() ? new ReadyInputStream(null, new FileInputStream(file), file.length()) : null;
            }
            URLConnection cnn = url.openConnection();
            // Inside a jar, a directory entry is refused the same way.
            if (cnn instanceof JarURLConnection && ((JarURLConnection) cnn).getJarEntry().isDirectory()) return null;
            // The length is -1 when the connection does not know it.
            return new ReadyInputStream(null, cnn.getInputStream(), cnn.getContentLengthLong());
        } catch (Exception ex) {
            // Any failure is logged and reported as not found (null).
            Log.error("Can't open " + resourcePath, ex);
            return null;
        }
    }

    /**
     * Adds to out the names of the files in the resource folder (the local copy when there is
     * one, else the classpath folder), sorted.
     */
    public static void listFiles(File srcDebugDir, List<String> out, String resourcePath) {
        // Only the names this call adds are sorted; what out held before keeps its order.
        int start = out.size();
        String folder = resourcePath.endsWith("/") ? resourcePath : resourcePath + "/";
        try {
            File dir = new File(srcDebugDir, folder);
            if (!dir.isDirectory()) {
                URL url = JreDebuggableStaticFile.class.getResource(folder);
                if (url == null) return;
                if ("file".equals(url.getProtocol())) {
                    dir = Paths.get(url.toURI()).toFile();
                } else if (url.openConnection() instanceof JarURLConnection) {
                    JarURLConnection cnn = (JarURLConnection) url.openConnection();
                    String prefix = cnn.getEntryName();
                    cnn.getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix)).map(n -> n.substring(prefix.length()))
                            .filter(n -> !n.isEmpty() && !n.contains("/")).forEach(out::add);
                }
            }
            // Only plain files are listed, never subfolders.
            File[] files = dir.listFiles(File::isFile);
            if (files != null) for (File f : files) out.add(f.getName());
        } catch (IOException | URISyntaxException ex) {
            Log.error("Can't list " + resourcePath, ex);
        }
        Collections.sort(out.subList(start, out.size()));
    }
}
