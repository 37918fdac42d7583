/*
 * Starts a Calc backend, then a gateway server from a JSON config that lists the Calc interface
 * with the backend as its remote, listening on two ports. A call through each port must return the
 * backend's answer.
 */
package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.telvaza.remote.client.Client;
import net.telvaza.remote.server.Server;

class GatewayTest {

	@Test
	void gatewayForwardsToTheBackend(@TempDir Path dir) throws Exception {
		int backend = Calc.startServer();
		Path config = dir.resolve("gateway.json");
		Files.writeString(config, "# a gateway to the backend\n"
				+ "{\"services\": [{\"class\": \"" + Calc.class.getName() + "\", \"remotes\": [\"127.0.0.1:" + backend + "\"]}]}\n");
		int port1 = Calc.freePort();
		int port2 = Calc.freePort();
		Server.main(new String[] {"config=" + config, "ports=" + port1 + "," + port2});
		Client.init(null, 32000, 32000, 2000);

		for (int port : new int[] {port1, port2}) {
			Calc calc = Client.connect("localhost:" + port, false, Calc.class);
			// "x" repeated twice, then ":" and the sum 3.
			assertEquals("xx:3", calc.join("x", 2, new int[] {3}));
		}
	}
}
