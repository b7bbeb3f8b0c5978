package eu.prideno.common.net.files;

/**
 * Tells how many bytes of the source can be read so far (for a source that is still growing).
 */
public interface ReadLimiter {
    /**
     * Reads may go up to this count, which can rise as the source grows.
     */
    long getReadLimit();
}
