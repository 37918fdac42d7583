package net.telvaza.remote;

/**
 * Wraps an exception that a service method threw and that its caller expects: the proxy throws the cause.
 */
public class ExpectedException extends Exception {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * @param cause the exception thrown by the service
	 */
	public ExpectedException(String message, Throwable cause) {
		super(message, cause);
	}

}
