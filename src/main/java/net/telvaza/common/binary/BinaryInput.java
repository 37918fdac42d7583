package net.telvaza.common.binary;

import java.io.IOException;

/**
 * Somewhere objects can be read in the binary format of {@link BinaryStream}
 */
public interface BinaryInput {

	/**
	 * Read an object written by {@link BinaryOutput#writeObject(Object)}
	 * @return the object, which may be null
	 * @throws IOException
	 * @throws ProtocolException if the class read is unknown or may not be read
	 */
	Object readObject() throws IOException, ProtocolException;
}
