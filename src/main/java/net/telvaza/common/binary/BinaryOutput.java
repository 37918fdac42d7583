package net.telvaza.common.binary;

import java.io.IOException;

/**
 * Somewhere objects can be written in the binary format of {@link BinaryStream}
 */
public interface BinaryOutput {

	/**
	 * Write an object, which may be null
	 * @param obj
	 * @throws IOException
	 */
	void writeObject(Object obj) throws IOException;
}
