package eu.prideno.common.net.files;

/**
 * Receives the progress of a file transfer.
 */
public interface ProgressIndicator {
    /**
     * Both values are longs, so counts beyond the int range fit.
     */
    void position(long done, long total);
}
