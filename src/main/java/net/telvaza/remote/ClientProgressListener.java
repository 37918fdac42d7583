package net.telvaza.remote;

/**
 * A listener for the progress of incoming binary streams
 */
public interface ClientProgressListener {
	/**
	 * Called during an incoming binary stream to indicate progress
	 *
	 */
	public void onBytesRead(long totalRead, long total);
}
