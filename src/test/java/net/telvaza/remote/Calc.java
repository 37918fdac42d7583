package net.telvaza.remote;

import java.io.IOException;
import java.net.ServerSocket;

import net.telvaza.remote.api.Service;
import net.telvaza.remote.server.Server;

import riven.classpath.Json;

/**
 * The remote interface that the tests call
 */
@Remote("calc")
public interface Calc {

	/**
	 * Mixes a String, a primitive and an array so that each encoding crosses the wire.
	 */
	String join(String text, int times, int[] values);

	int answer();

	/** Throws a checked, a runtime or any other throwable, as kind says */
	void fail(String kind) throws IOException;

	int size(byte[] data);

	class Impl implements Calc, Service {
		@Override
		public void init(Json config, String host, int port) {
		}

		@Override
		public void cleanup() {
		}

		@Override
		public String join(String text, int times, int[] values) {
			int sum = 0;
			for (int value : values) {
				sum += value;
			}
			return text.repeat(times) + ":" + sum;
		}

		@Override
		public int answer() {
			return 42;
		}

		@Override
		public void fail(String kind) throws IOException {
			switch (kind) {
				case "checked":
					// Each message repeats kind, so tests can check that the message arrives
					// intact.
					throw new IOException("checked " + kind);
				case "runtime":
					throw new IllegalStateException("runtime " + kind);
				default:
					// Neither checked nor runtime. Tests expect it to arrive wrapped in
					// UnexpectedException.
					throw new Error("error " + kind);
			}
		}

		@Override
		public int size(byte[] data) {
			return data.length;
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port. The socket is closed again so that the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a server of Impl on 127.0.0.1 as the command line does, and returns its port */
	static int startServer() throws Exception {
		int port = freePort();
		// Passed as command-line arguments, as a user would start the server.
		Server.main(new String[] {"config=*", "class=" + Impl.class.getName(), "host=127.0.0.1", "port=" + port});
		return port;
	}
}
