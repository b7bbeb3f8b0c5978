package eu.prideno.common.net.files;

/**
 * Gets the file name announced by the sender, before the data.
 */
public interface NameListener {
    /**
     * Runs before any data arrives for this file.
     */
    void nameObtained(String fileName);
}
