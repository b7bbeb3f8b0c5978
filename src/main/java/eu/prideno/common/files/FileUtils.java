/*
 * Static file helpers: byte-count formatting, UTF-8 text, raw bytes and string lists, MD5 digests,
 * temp files and recursive deletion. Most reads and writes run inside
 * RepeatableActionUtils.repeat, whose lambdas may throw checked exceptions and may return a value.
 * writeStream, newTempFile and the directory deletions run directly without it.
 */
package eu.prideno.common.files;

import eu.prideno.common.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class FileUtils {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final File TEMP_DIR = new File("temp");

    /**
     * Binary units. Long.MIN_VALUE is mapped to MAX_VALUE because Math.abs would overflow. The
     * printed value is divided from the signed input, so negatives keep their sign. Example: 512
     * gives "512 B", and 1536 gives 1536/1024 = "1.5 KiB".
     */
    public static String humanReadableByteCountBin(long bytes) {
        long b = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        return b < 1024L ? bytes + " B"
                : b <= 0xfffccccccccccccL >> 40 ? String.format("%.1f KiB", bytes / 0x1p10)
                : b <= 0xfffccccccccccccL >> 30 ? String.format("%.1f MiB", bytes / 0x1p20)
                : b <= 0xfffccccccccccccL >> 20 ? String.format("%.1f GiB", bytes / 0x1p30)
                : b <= 0xfffccccccccccccL >> 10 ? String.format("%.1f TiB", bytes / 0x1p40)
                : b <= 0xfffccccccccccccL ? String.format("%.1f PiB", (bytes >> 10) / 0x1p40)
                : String.format("%.1f EiB", (bytes >> 20) / 0x1p40);
    }

    /**
     * SI units, with the sign kept apart because b is the absolute value. Each step divides b by
     * 1000 using integer division. Example: 999_949 gives "999.9 kB". 999_950 fails the kB test,
     * becomes 999 and prints "1.0 MB" instead of rounding up to "1000.0 kB".
     */
    public static String humanReadableByteCountSI(long bytes) {
        String s = bytes < 0 ? "-" : "";
        long b = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        return b < 1000L ? bytes + " B"
                : b < 999_950L ? String.format("%s%.1f kB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f MB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f GB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f TB", s, b / 1e3)
                : (b /= 1000) < 999_950L ? String.format("%s%.1f PB", s, b / 1e3)
                : String.format("%s%.1f EB", s, b / 1e6);
    }

    public static void writeString(File file, final String string) {
        RepeatableActionUtils.repeat(() -> {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(string.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * The digest covers exactly the UTF-8 bytes written, so it matches getMD5 on the same file
     * afterwards.
     */
    public static String writeStringGetMD5(File file, final String string) {
        return RepeatableActionUtils.repeat(() -> {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] data = string.getBytes(StandardCharsets.UTF_8);
                fos.write(data);
                md.update(data);
            }
            return StringUtils.bytesToHex(md.digest());
        });
    }

    public static String getMD5(File file) {
        return RepeatableActionUtils.repeat(() -> {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = new byte[4096];
            int count;
            try (FileInputStream fis = new FileInputStream(file)) {
                // Stops when read returns -1. A read that returns 0 adds nothing to the digest.
                while ((count = fis.read(buffer)) >= 0) {
                    md.update(buffer, 0, count);
                }
            }
            return StringUtils.bytesToHex(md.digest());
        });
    }

    public static String readString(File file) {
        return RepeatableActionUtils.repeat(() -> new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * CR LF line separator used by writeStringList.
     */
    public final static byte[] EOL = new byte[]{0xd, 0xa};

    /**
     * Separates items with CR LF and adds no trailing separator. A null item writes an empty line,
     * and an empty list produces an empty file.
     */
    public static void writeStringList(File file, final List<? extends Object> list) {
        RepeatableActionUtils.repeat(() -> {

            try (FileOutputStream fos = new FileOutputStream(file)) {
                boolean first = true;
                for (Object o : list) {
                    if (first) {
                        first = false;
                    } else {
                        fos.write(EOL);
                    }
                    if (o != null) {
                        fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        });
    }

    public static void deleteIfExists(File file) {
        RepeatableActionUtils.repeat(() -> {
            if (file.exists()) {
                // The boolean result of delete is ignored, so a failed delete is not reported.
                file.delete();
            }
        });
    }

    /**
     * Creates the temp directory if needed but not the file itself; it only returns a fresh random
     * name inside it.
     */
    public static File newTempFile() {
        TEMP_DIR.mkdirs();
        String guid = UUID.randomUUID().toString();
        return new File(TEMP_DIR, guid);
    }

    /**
     * Any failure, including one from the copy, is wrapped in a RuntimeException and is not
     * retried.
     */
    public static void writeStream(File file, InputStream stream) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            StreamUtils.copyStream(stream, fos);
        } catch (Exception ex) {
            throw new RuntimeException("Error while writing to file", ex);
        }
    }

    /**
     * Returns quietly when the directory is missing. Children are removed first because
     * File.delete cannot remove a non-empty directory.
     */
    public static void deleteDirectoryWithContents(File dir){
        if (!dir.exists()) return;
        deleteDirectoryContents(dir);
        dir.delete();
    }

    public static void deleteDirectoryContents(File dir) {
        // Precondition: dir must be an existing, listable directory.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                deleteDirectoryWithContents(file);
            } else {
                file.delete();
            }
        }
    }

    public static void writeBytes(File file, byte[] data) {
        RepeatableActionUtils.repeat(() -> {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        });
    }

    /**
     * Loads the whole file into memory.
     */
    public static byte[] readBytes(File file) {
        return RepeatableActionUtils.repeat(() -> Files.readAllBytes(file.toPath()));
    }
}
