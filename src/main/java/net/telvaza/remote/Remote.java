package net.telvaza.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a value should be used to identify a remote service.
 * <p/>
 * During deserialization this annotation is searched for and, if found, the value
 * returned is used to identify the service.
 * <p/>
 * It can also describe the calling semantics which are defined by {@link Protocol}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Remote {

	/**
	 * The intrinsic protocol used to deliver remote calls to services.
	 */
	public static enum Protocol {
		/** The call completed successfully: the returned data should be deserialized and returned as a normal
		 * return value from the method */
		SUCCESS,

		/** An exception was thrown by the service and is serialised in the return data: it should be deserialized
		 * and thrown as a normal exception from the proxy method */
		EXPECTED_EXCEPTION,

		/** An exception was thrown that is not listed in the throws clause of the method: a generic RemoteException
		 * should be thrown */
		UNEXPECTED_EXCEPTION,

		/** Indicates an error state */
		ERROR,

		/** Indicates that the deserialization should be aborted and the proxied call should throw a RemoteException. */
		ABORT,

		/** Indicates that the call could not be serviced at this time */
		BUSY,

		/** Indicates that the service is unknown */
		UNKNOWN_SERVICE,

		/** Indicates that the method is unknown */
		UNKNOWN_METHOD
	};

	/**
	 * @return the id of the remote service
	 */
	public String value();

}
