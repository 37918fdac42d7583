package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.telvaza.remote.client.Client;

class ServerCallTest {

	@Test
	void callOverTheNetwork() throws Exception {
		int port = Calc.startServer();
		Client.init(null, 32000, 32000, 2000);
		Calc calc = Client.connect("localhost:" + port, false, Calc.class);

		assertEquals("abab:6", calc.join("ab", 2, new int[] {1, 2, 3}));
		assertEquals(42, calc.answer());
	}
}
