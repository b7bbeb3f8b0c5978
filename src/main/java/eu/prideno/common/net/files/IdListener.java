package eu.prideno.common.net.files;

/**
 * Gets the id the server gave to a file, before the upload.
 */
public interface IdListener {
    /**
     * Runs before any file data is sent for this file.
     */
    void idObtained(String id);
}
