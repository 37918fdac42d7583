/*
 * One server and one shared proxy serve every test here. The tests check that a declared checked
 * or runtime exception arrives as itself, and that an undeclared Error arrives wrapped in
 * UnexpectedException. Protocol errors, which no method declares, surface as
 * UndeclaredThrowableException. The tests also cover failover across hosts and the progress
 * listener.
 */
package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.telvaza.common.binary.ProtocolException;
import net.telvaza.remote.client.Client;

class OutcomesTest {

	/** The same service built against another version of its interface */
	@Remote("calc")
	interface NewerCalc {
		/**
		 * Calc.Impl has no such method, so the server rejects the call by its name.
		 */
		int missing();
	}

	private static int port;
	private static Calc calc;

	@BeforeAll
	static void startServer() throws Exception {
		port = Calc.startServer();
		Client.init(null, 32000, 32000, 2000);
		calc = Client.connect("localhost:" + port, false, Calc.class);
	}

	@Test
	void serviceExceptionsArriveAsThemselves() {
		assertEquals("checked checked", assertThrows(IOException.class, () -> calc.fail("checked")).getMessage());
		assertEquals("runtime runtime", assertThrows(IllegalStateException.class, () -> calc.fail("runtime")).getMessage());

		UnexpectedException unexpected = assertThrows(UnexpectedException.class, () -> calc.fail("other"));
		assertEquals(Error.class, unexpected.getCause().getClass());
		assertEquals("error other", unexpected.getCause().getMessage());
	}

	@Test
	void unknownMethodAndOversizedPayloadAreProtocolErrors() {
		NewerCalc newer = Client.connect("localhost:" + port, false, NewerCalc.class);
		// ProtocolException is checked and missing() declares nothing, so the proxy wraps it in
		// UndeclaredThrowableException.
		Throwable unknown = assertThrows(UndeclaredThrowableException.class, newer::missing).getCause();
		assertTrue(unknown instanceof ProtocolException && unknown.getMessage().startsWith("Unknown method"), unknown.toString());

		// Twice the limit. Random bytes barely compress, and the fixed seed makes each run the
		// same.
		byte[] random = new byte[RemoteUtil.MAX_PAYLOAD * 2];
		new Random(1).nextBytes(random);
		Throwable tooLarge = assertThrows(UndeclaredThrowableException.class, () -> calc.size(random)).getCause();
		assertTrue(tooLarge instanceof ProtocolException && tooLarge.getMessage().startsWith("Payload too large"), tooLarge.toString());
	}

	@Test
	void failoverToTheNextHost() throws Exception {
		// The port is closed as soon as freePort finds it, so nothing listens there.
		String down = "localhost:" + Calc.freePort();
		// Each proxy starts at a host of its own choosing
		for (int i = 0; i < 8; i ++) {
			// Eight proxies make it likely that some of them start at the dead host and must fail
			// over.
			assertEquals(42, Client.connect(new String[] {down, "localhost:" + port}, false, Calc.class).answer());
		}
		Calc none = Client.connect(new String[] {down}, false, Calc.class);
		assertThrows(CommunicationsException.class, none::answer);
	}

	@Test
	void progressIsReported() {
		List<long[]> calls = new ArrayList<>();
		// The listener is static on Client, so it is cleared in finally to keep other tests' calls
		// out of this list.
		Client.setListener((totalRead, total) -> calls.add(new long[] {totalRead, total}));
		try {
			calc.answer();
		} finally {
			Client.setListener(null);
		}
		assertFalse(calls.isEmpty());
		long[] last = calls.get(calls.size() - 1);
		// The last report shows every expected byte read.
		assertEquals(last[1], last[0]);
	}
}
