package eu.prideno.common.net;

/**
 * Receives the progress of a download.
 */
public interface DownloadProgress {
	/**
	 * @param permille Downloaded part in thousandths (0..1000)
	 */
	void progress(int permille);
}
