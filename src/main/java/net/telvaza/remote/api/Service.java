package net.telvaza.remote.api;

import riven.classpath.Json;

/**
 * All implementations of services which are served <b>must</b> implement this interface.
 * This interface is invoked before and after service shutdown, but remember that, in general,
 * no instances of Service implementations <tt>should</tt> have 'permanent' state because
 * they can be re-created at will; therefore logically they should have nothing in the
 * constructor or finalize/cleanup methods.
 */
public interface Service {

	/**
	 * <tt>init</tt> will be passed whatever options are associated with the Service instance on the server,
	 * as {@link Json}.
	 * @param config
	 * @param host
	 * @param port
	 * @throws Exception
	 */
	void init(Json config, String host, int port) throws Exception;

	/**
	 * All services will have this invoked on shutdown, but that must not be relied upon!
	 * Remember that the server <em>may</em> terminate with no notice to the service (<tt>kill -9</tt>,
	 * <tt>Ctrl-C</tt> etc). The purpose of this is to provide a way for the service to
	 * implement some error recovery and error model that <b>should</b> prevent data
	 * corruption in the event of rude shutdown.
	 */
	void cleanup();
}
