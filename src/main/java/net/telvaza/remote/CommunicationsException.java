package net.telvaza.remote;

import java.io.IOException;

/**
 * A runtime version of {@link IOException}
 * 
 */
public class CommunicationsException extends RuntimeException {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public CommunicationsException() {
		super();
	}

	/**
	 * @param message
	 */
	public CommunicationsException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public CommunicationsException(IOException cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public CommunicationsException(String message, IOException cause) {
		super(message, cause);
	}

	/* (non-Javadoc)
	 * @see java.lang.Throwable#getCause()
	 */
	@Override
	public synchronized IOException getCause() {
		// Every constructor that takes a cause accepts only IOException, so the cast holds for
		// causes set through them. It returns null when no cause was given.
		return (IOException) super.getCause();
	}

}
