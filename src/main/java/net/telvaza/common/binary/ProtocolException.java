package net.telvaza.common.binary;

/**
 * Thrown when data received breaks the protocol: a peer that sends it is not trusted any further.
 */
public class ProtocolException extends Exception {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 */
	public ProtocolException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

}
