package net.telvaza.remote;

/**
 * Thrown by a proxy when a service threw something that its method does not declare.
 */
public class UnexpectedException extends RuntimeException {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * @param cause the throwable thrown by the service
	 */
	public UnexpectedException(String message, Throwable cause) {
		super(message, cause);
	}

}
