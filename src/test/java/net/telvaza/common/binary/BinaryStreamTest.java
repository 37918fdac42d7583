/*
 * Round-trips objects through the binary streams to test the allow list. It also hand-writes a
 * stream whose declared array length runs past its data, to check that reading fails at the end of
 * the data instead of allocating the declared size.
 */
package net.telvaza.common.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class BinaryStreamTest {

	static class Point {
		int x;
		String label;
	}

	private static Object roundTrip(Object obj) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (BinaryOutputStream os = new BinaryOutputStream(baos)) {
			os.writeObject(obj);
		}
		try (BinaryInputStream is = new BinaryInputStream(new ByteArrayInputStream(baos.toByteArray()))) {
			return is.readObject();
		}
	}

	@Test
	void onlyAllowedClassesAreRead() throws Exception {
		Point point = new Point();
		point.x = 7;
		point.label = "seven";

		assertThrows(ProtocolException.class, () -> roundTrip(point));
		assertThrows(ProtocolException.class, () -> roundTrip(new TimeoutException("not allowed")));

		BinaryStream.addAllowedClass(Point.class);
		Point read = (Point) roundTrip(point);
		assertEquals(7, read.x);
		assertEquals("seven", read.label);
	}

	@Test
	void anArrayEndingBeforeItsLengthFails() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (DataOutputStream os = new DataOutputStream(baos)) {
			// Flag, class name, a length near Integer.MAX_VALUE and a single long: the reader
			// allocates 1024 slots, reads element 0, then hits the end while reading element 1.
			os.writeBoolean(true);
			os.writeUTF(long[].class.getName());
			os.writeInt(Integer.MAX_VALUE - 8);
			os.writeLong(1);
		}
		try (BinaryInputStream is = new BinaryInputStream(new ByteArrayInputStream(baos.toByteArray()))) {
			assertThrows(EOFException.class, is::readObject);
		}
	}
}
