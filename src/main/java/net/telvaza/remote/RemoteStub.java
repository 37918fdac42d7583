package net.telvaza.remote;

/**
 * Where a served service can be called: its name on a server at a host and port.
 * It travels in place of the service itself.
 */
public class RemoteStub {

	private final String name;
	private final String host;
	private final int port;

	/**
	 * For deserialization
	 */
	private RemoteStub() {
		this(null, null, 0);
	}

	/**
	 * @param name the name of the service
	 * @param host
	 * @param port
	 */
	public RemoteStub(String name, String host, int port) {
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "RemoteStub[" + name + "@" + host + ":" + port + "]";
	}
}
