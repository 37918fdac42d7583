package net.telvaza.remote.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.telvaza.remote.ClientProgressListener;

/**
 * Passes bytes through and tells a {@link ClientProgressListener}, when there is one, how many have been read.
 */
public class CountingInputStream extends FilterInputStream {

	private final long total;
	private final ClientProgressListener listener;
	private long totalRead;

	/**
	 * @param in
	 * @param total the number of bytes expected
	 * @param listener may be null
	 */
	public CountingInputStream(InputStream in, long total, ClientProgressListener listener) {
		super(in);
		this.total = total;
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	private void count(int n) {
		totalRead += n;
		if (listener != null) {
			listener.onBytesRead(totalRead, total);
		}
	}
}
