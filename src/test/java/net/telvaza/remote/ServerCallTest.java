/*
 * Calls through the client, and also speaks the wire format by hand: a length-prefixed gzip frame
 * holding the service name, the method name and a null object, answered by a length-prefixed
 * reply. It checks that the server closes the connection after answering and also when the client
 * stays silent.
 */
package net.telvaza.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import net.telvaza.common.binary.BinaryOutputStream;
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

	@Test
	void theServerClosesEachConnection() throws Exception {
		int port = Calc.startServer();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing finishes the gzip stream, so baos holds the whole frame before its size is sent.
		try (BinaryOutputStream bos = new BinaryOutputStream(new GZIPOutputStream(baos))) {
			RemoteUtil.writeString("calc", bos);
			RemoteUtil.writeString(RemoteUtil.calcMethodName(Calc.class.getMethod("answer")), bos);
			// A null is written as a single false flag.
			bos.writeObject(null);
		}
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.writeInt(baos.size());
			dos.write(baos.toByteArray());
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			// Reads the reply's length, then skips that many bytes.
			dis.readFully(new byte[dis.readInt()]);
			// After its answer
			assertEquals(-1, dis.read());
		}

		// And when the client sends nothing, after the socket timeout
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			// If the server kept the socket open longer than the 10 s timeout, this read would
			// throw SocketTimeoutException instead.
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
