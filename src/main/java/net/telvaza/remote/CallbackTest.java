package net.telvaza.remote;

import java.io.IOException;

import net.telvaza.common.binary.BinaryStream;
import net.telvaza.remote.api.Service;
import net.telvaza.remote.client.Client;
import net.telvaza.remote.server.Server;

import riven.classpath.Json;

public class CallbackTest {

	@Remote("a")
	public interface A {
		int doThing(B callback);
	}

	@Remote("b")
	public interface B {
		int callback();
	}

	@Remote("test")
	public interface Test {
		void test();
	}

	public static class AImpl implements A, Service {

		/* (non-Javadoc)
		 * @see net.telvaza.remote.api.Service#init(riven.classpath.Json, java.lang.String, int)
		 */
		@Override
		public void init(Json config, String host, int port) throws Exception {
		}

		/* (non-Javadoc)
		 * @see net.telvaza.remote.api.Service#cleanup()
		 */
		@Override
		public void cleanup() {
		}

		@Override
		public int doThing(B callback) {
			System.out.println(callback);
			// Calls back into the `B` argument supplied by `TestImpl.test`, which prints
			// "Callback!" and returns 1.
			System.out.println("doThing! " + callback.callback());
			return 1;
		}

	}

	public static class TestImpl implements Test, B, Service {

		/* (non-Javadoc)
		 * @see net.telvaza.remote.api.Service#init(riven.classpath.Json, java.lang.String, int)
		 */
		@Override
		public void init(Json config, String host, int port) throws Exception {
		}

		/* (non-Javadoc)
		 * @see net.telvaza.remote.api.Service#cleanup()
		 */
		@Override
		public void cleanup() {
		}

		/* (non-Javadoc)
		 * @see net.telvaza.remote.CallbackTest.Test#test()
		 */
		@Override
		public void test() {
			A service = Client.connect("127.0.0.2:25000", false, A.class);
			// DEBUG
			try {
				System.out.println("Serializer for " + this + " is " + BinaryStream.getSerializer(getClass()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Passes this instance, which also implements `B`, so `AImpl.doThing` can call back
			// into it.
			service.doThing(this);
		}

		@Override
		public int callback() {
			System.out.println("Callback!");
			return 1;
		}

	}

	public static class Main1 {
		public static void main(String[] args) throws Exception {
			// Both servers use port 25000 on different loopback hosts, so they can run side by
			// side.
			Server.main(new String[] {"config=*", "class=" + TestImpl.class.getName(), "host=127.0.0.1", "port=25000"});
		}
	}

	public static class Main2 {
		public static void main(String[] args) throws Exception {
			Server.main(new String[] {"config=*", "class=" + AImpl.class.getName(), "host=127.0.0.2", "port=25000"});
		}
	}

	public static void main(String[] args) throws Exception {
		// Sets up the client before the first connect in this process.
		Client.init(null, 32000, 32000, 2000);
		Test test = Client.connect("127.0.0.1:25000", false, Test.class);
		test.test();

	}

}
