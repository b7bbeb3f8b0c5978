/*
 * Extracts each entry of a zip file below a destination directory, creating directories as needed
 * and overwriting existing files. An entry whose canonical path falls outside the destination
 * raises an IOException and stops extraction, leaving any earlier entries already written.
 */
package eu.prideno.common.files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUnzip {
    public static void unzip(File source, String destinationDir) throws IOException {
        unzip(source, new File(destinationDir));
    }

    public static void unzip(File source, File destinationDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                // Entry names are relative paths joined onto the destination.
                File file = new File(destinationDir, entry.getName());
                // reject entries that would be written outside the destination directory
                if (!file.getCanonicalFile().toPath().startsWith(destinationDir.getCanonicalFile().toPath())) {
                    throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created here as well, because a file entry is not guaranteed to
                    // come after an entry for its directory.
                    File parent = file.getParentFile();
                    if (!parent.exists())
                        parent.mkdirs();

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        byte[] buffer;
                        long size = entry.getSize();
                        // getSize returns -1 when the size is unknown. Such entries, and those
                        // larger than 4096 bytes, use a 4096-byte buffer.
                        if (size > 0 && size <= 4096) {
                            buffer = new byte[Math.toIntExact(size)];
                        } else {
                            buffer = new byte[4096];
                        }
                        int length;
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((length = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                        }
                    }
                }
                entry = zis.getNextEntry();
            }
        }
    }
}
